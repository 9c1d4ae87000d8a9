package unnamed;

// The type of TextBox.font; text boxes draw with their BitmapFont, so it has no members.

public final class DeviceFont {
}
