package unnamed;

// A font of the device, for text boxes that draw without a BitmapFont.

public final class DeviceFont {
}
