/*
 * Runs one team's turn in a board game. init places four Mover units on board nodes, and
 * loadResources gives them a shared sprite sheet and adds them to the world. setCommand takes a
 * rolled value, and layoutSlots then marks the units that cannot move and gives the others a
 * target node. update drives a state machine each frame and ticks every unit. In state 2,
 * chooseAction picks a unit by player keys or AI scoring, and moveUnit starts its walk. Unit
 * results feed checkCompletion, which grants an extra roll, a bonus move or a countdown. init must
 * run before loadResources and setCommand.
 */
package unnamed;

import app.App;

import java.io.IOException;

public final class BattleController {
	
	/**
	 * Holds slotCount movers indexed by slot; the unit id passed to each Mover is teamIndex * 4 +
	 * slot.
	 */
	public Mover[] slots;
	public int command; //individual team command
	public int teamIndex;
	/**
	 * Values this class sets or reads: 1 after a dice roll, 2 choose a unit, 3 a unit is walking,
	 * 4 pause when none can act, 5 message countdown, 6 tick countdown, 8 after a bonus layout, 9
	 * waiting for a unit to return home, 10 final.
	 */
	public int state;
	public byte mode;//player or computer
	public boolean captured;
	/**
	 * Counts sixes in a row; any other command resets it to 0.
	 */
	public byte consecutiveCount;
	public byte focusIndex; //selected unit, for player
	/**
	 * Static, so every controller shares it; the id packing team << 2 only works with four slots.
	 */
	public static int slotCount = 4; //four units per team
	
	public int timer;
	public int subState;
	/**
	 * Set in chooseAction when every unit is blocked; state 4 waits until more than 100 ms have
	 * passed since then.
	 */
	private long lastTickMillis; //time when no unit was able to act
	private byte blockedCount; //number of units that cannot act
	/**
	 * Counts result 1 from unit updates; the fourth ends the game through loadFlagSprite.
	 */
	private byte arrivals;
	private byte fichaId;
	private byte aiLevel;
	private boolean arrived;
	private boolean rolledSix;
	
	private GameScreen gamescreen;
	
	public FrameIndexMap spriteData;
	public SpriteSheet animations;
	
	/**
	 * Slot 0 starts at node 20 + 17 * team and the others at slot + 4 * team, so team 1 gives 37,
	 * 5, 6 and 7. Unit ids are team * 4 + slot, so team 1 owns ids 4 to 7.
	 */
	public final void init(GameScreen screen, int mode, int team, int aiLevel, int unitType) {
		//store the scene reference
		this.fichaId = (byte) unitType;
		this.gamescreen = screen;
		this.mode = (byte) mode;
		this.teamIndex = team;
		this.aiLevel = (byte) aiLevel;
		// Each call allocates a fresh array, dropping any earlier movers.
		slots = new Mover[slotCount];
		
		int node, slot;
		
		//real position
		int pos;
		
		for (slot = 0; slot < slotCount; slot++) {
			
			//place row of four as default
			if (slot == 0) node = 20 + (17 * team);
			else node = slot + (4 * team);
			
			//create the new mover object
			slots[slot] = new Mover(node, screen, team, (team << 2) + slot);
			
			//place character
			pos = screen.claimSlot(node, (team << 2) + slot, 0);
			slots[slot].setTarget(screen.pointX(node, pos), screen.pointY(node, pos), true);
		}
		
		//reset
		state = 0;
	}
	
	public final void loadResources() {
		try {
			// Names are built from fichaId and teamIndex, so fichaId 2 on team 1 loads "/ficha2.s"
			// and "/f2_1.pal". On IOException the trace is printed and the loop below still runs.
			spriteData = new FrameIndexMap().load("/ficha" + fichaId + ".s", "/f" + fichaId + "_" + teamIndex + ".pal", -1, -1);
			animations = new SpriteSheet().load("/ficha" + fichaId + ".ani", spriteData);
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (int slot = 0; slot < slotCount; slot++) {
			
			//sprite sheets
			slots[slot].sprites = animations;
			
			// Uses the false variant of slotColorMask and slotNibble; moveUnit asks for the true
			// variant when a walk starts.
			slots[slot].animBase = gamescreen.slotColorMask(slots[slot].node, false);
			slots[slot].animFlags = gamescreen.slotNibble(slots[slot].node, false);

			gamescreen.world.add(slots[slot]);
			
			//which animation to play
			SpriteManager.start(slots[slot], animations, slots[slot].animBase, 32 | slots[slot].animFlags, 3);
		}
	}

	public final void setCommand(int cmd) {
		this.command = cmd;
		rolledSix = false;
		
		// A 6 sets rolledSix, so checkCompletion grants another roll, unless this is the third six
		// in a row.
		if (this.command == 6) {
			
			rolledSix = true;
			this.consecutiveCount = (byte)(this.consecutiveCount + 1);
			int marchCount = countFrontRow();
			
			// On a third six with at least one unit off nodes below 16, the focused unit is sent
			// home and no extra roll is given. State becomes 10 if returnHome succeeds at once;
			// otherwise it becomes 9 and waits for unit result 5 in update.
			if (this.consecutiveCount == 3 && marchCount < slotCount) {
				this.rolledSix = false;
				this.gamescreen.showText(GameScreen.ingameText[4] + " " + (this.teamIndex + 1) + ":\n" + GameScreen.ingameText[6], 3);
				
				if (this.slots[this.focusIndex].returnHome()) {
					this.state = 10;
					checkCompletion();
				} else {
					this.state = 9;
				}
				this.command = 0;
				
				return;
			}
			
			// With no unit below node 16, a 6 becomes command 7; layoutSlots treats 6 and 7 alike.
			if (marchCount == 0) {
				this.command += 1;
			}
		} else {
			//reset
			this.consecutiveCount = 0;
		}
		
		// Must run before state 2 so that chooseAction sees fresh marks and targets.
		layoutSlots();
		this.state = 2;
	}

	public final void update() {
		switch (state) {
		case 2:
			chooseAction();
			break;
		case 4:
			//short pause
			if (System.currentTimeMillis() - this.lastTickMillis > 100L) {
				this.state = 6;
			}
			break;
		case 5:
			//msg time counter
			this.timer -= 1;
			// When the countdown ends, the dice are rolled and state becomes 1; only mode 1 shows
			// the prompt.
			if (this.timer < 0) {
				this.state = 1;
				gamescreen.rollDice();
				
				if (this.mode == 1) {
					this.gamescreen.showText(GameScreen.ingameText[4] + " " + (this.teamIndex + 1) + ":\n" + GameScreen.ingameText[7] + "\n" + GameScreen.ingameText[8], 4);
				}
			}
			break;
		case 6:
			//count down
			if (this.timer > 0) {
				this.timer -= 1;
			}
			break;
		}


		//update units, last to first
		int slot = slotCount - 1;

		// Unit results are handled in the same pass, so several units can call checkCompletion in
		// one frame.
		for (; slot >= 0; slot--) {
			switch (this.slots[slot].update()) {
			case 1:
				this.arrivals = (byte)(this.arrivals + 1);
				if (this.arrivals == 4) {
					// The game is over: a six gives no further roll.
					this.rolledSix = false;
					this.gamescreen.loadFlagSprite();
				} else {
					this.arrived = true;
					this.slots[slot].startFrightened();
					checkCompletion();
				}
				break;
			case 2:
				checkCompletion();
				break;
			case 3:
				this.captured = true;
				break;
			case 5:
				// Result 5 only matters while waiting in state 9 for the return-home walk to
				// finish.
				if (this.state == 9) {
					this.state = 10;
					checkCompletion();
				}
				break;
			}
		}
	}
	
	//marks units that cannot act (marked) and sets the target (targetNode) of the others
	private void layoutSlots() {
		// marked flags a unit that cannot act this turn.
		boolean linked = gamescreen.isPairOnRow(20 + (17 * teamIndex), teamIndex);
		
		int before = countFrontRow();
		
		for (int a = slotCount - 1; a >= 0; a--) {
			Mover unit = this.slots[a];
			unit.marked = false;
			
			//reset
			int comm = this.command;
			int pos = unit.node;
			
			// The rules below are checked in order for each unit, and the first that matches
			// decides its mark or target.
			if (comm == 5
					&& pos < 16
					&& linked) {
				unit.marked = true;
				
				continue;
			}
			
			// On a 5, with some but not all units below node 16 and the start node free, units
			// already on the board are blocked.
			if ((comm == 5) && (before > 0) && (before < slotCount) && (!linked) && (pos >= 16)) {
				unit.marked = true;
				
				continue;
			}
			
			// Units below node 16 need a 5 to leave, and units on node 112 or above never move.
			if (((pos < 16) && (comm != 5)) || (pos >= 112)) {
				unit.marked = true;
				
				continue;
			}
			
			//every regular move is handled here
			if ((pos >= 16) || (comm != 5)) {
				
				boolean isRetreat = false;
				int current = pos;
				int next = unit.node;
				
				//step along the path one field per command point
				while (comm > 0) {
					
					// Steps once per command point, so a 3 makes up to three stepIndex calls. A
					// backward step from node 84 or above sets isRetreat, and it stays set for the
					// rest of the walk.
					next = gamescreen.stepIndex(current, isRetreat, comm, this.teamIndex);
					
					if ((next < current) && (current >= 84)) {
						isRetreat = true;
					}
					
					current = next;

					//blocked field: the unit cannot act
					if (gamescreen.isPairLinked(current) && (!isRetreat)) {
						unit.marked = true;

						break;
					}

					comm--;
				}

				unit.targetNode = next;
				continue;
			}
			
			//rest: command 5 with the unit in the front row
			if (comm == 5) {
				if (linked) {
					unit.marked = true;
				} else {
					// Sends a unit leaving the low nodes to the team's start node, which is 37 for
					// team 1.
					unit.targetNode = 20 + (17 * teamIndex);
				}
			}
		}
		
		// On 6 or 7, if any movable unit stands on a pair field of its row, every unit not on such
		// a field is blocked.
		if (this.command == 6 || this.command == 7) {
			boolean wrestle = false;
			for (int a = slotCount - 1; a >= 0; a--) {
				Mover unit = this.slots[a];
				if (!unit.marked && gamescreen.isPairOnRow(unit.node, this.teamIndex)) {
					wrestle = true;
					break;
				}
			}
			
			for (int a = slotCount - 1; a >= 0; a--) {
				Mover unit = this.slots[a];
				if (!gamescreen.isPairOnRow(unit.node, this.teamIndex) && wrestle) {
					unit.marked = true;
				}
			}
		}
		
		//move focus to the next unit that can act
		int lastFocus = this.focusIndex;
		// Moves focus cyclically to the first unmarked unit; if all are marked it comes back to
		// the starting index unchanged.
		do {
			if (!this.slots[this.focusIndex].marked) return;
			this.focusIndex = ((byte)(this.focusIndex + 1));
			if (this.focusIndex >= slotCount) this.focusIndex = 0;
		} while (lastFocus != this.focusIndex);
	}
	
	
	public final void chooseAction() {
		this.blockedCount = 0;
		for (int a = slotCount - 1; a >= 0; a--) {
			if (this.slots[a].marked) this.blockedCount = ((byte)(this.blockedCount + 1));
		}
		
		//when none of them can fight...
		if (this.blockedCount == slotCount) {
			
			if (this.mode == 1) {
				this.gamescreen.showText(GameScreen.ingameText[4] + " " + (this.teamIndex + 1) + ":\n" + GameScreen.ingameText[9], 3);
			}
			
			this.state = 4;
			this.lastTickMillis = System.currentTimeMillis();
			
			return;
		}
		
		switch (this.mode) {
		case 0:
			
			break;
		case 1:
			//only one unit left to move
			if (this.blockedCount == 3) {
				for (int a = slotCount - 1; a >= 0; a--) {
					if (!this.slots[a].marked) {
						moveUnit(a, this.command);
					}
				}
				
				return;
			}
			
			if (GameLoop.instance.isKeyDown(12)) {
				moveUnit(this.focusIndex, this.command);

				return;
			} 
			
			// At least one unit is unmarked here, so the loop ends. Clearing keyState makes one
			// press advance the focus by only one unit.
			if (GameLoop.instance.isKeyDown(13)) {
				do {
					this.focusIndex = ((byte)(this.focusIndex + 1));
					if (this.focusIndex >= slotCount) this.focusIndex = 0;
				} while (this.slots[this.focusIndex].marked);
				
				GameLoop.instance.keyState = 0;
			}
			
			break;
		case 2:
			//ai: score every unit and move the best one
			int[] scores = new int[slotCount];

			for (int a = 0; a < slotCount; a++) {
				Mover unit = this.slots[a];
				scores[a] = 0;

				if (unit.marked) {
					// A marked unit gets -1000, so it is never picked while another unit can move.
					scores[a] = -1000;
				} else {
					scores[a] = App.randomInt(10);

					//get owners from target position
					int firstOwner = gamescreen.slotTable[unit.targetNode][4] - 1;
					int secondOwner = gamescreen.slotTable[unit.targetNode][5] - 1;
					if (firstOwner > 0) firstOwner = firstOwner >> 2;
					if (secondOwner > 0) secondOwner = secondOwner >> 2;

					// On a 5, a unit below node 16 whose target is not held by its own team on
					// both columns moves at once.
					if (this.command == 5 && unit.node < 16 && (firstOwner != this.teamIndex || secondOwner != this.teamIndex)) {
						this.moveUnit(a, this.command);
						
						return;
					}

					if ((gamescreen.isPairLinked(unit.node))) {
						if (this.command != 6 && this.command != 7) {
							scores[a] -= 50;
						} else {
							scores[a] += 5000;
						}
					}

					if (this.aiLevel > 0) {
						
						if (gamescreen.slotTable[unit.targetNode][3] == 1) {
							scores[a] += 10;
						}
						if (gamescreen.slotTable[unit.node][3] == 0) {
							scores[a] += 10;
						}

						if ((firstOwner >= 0 && firstOwner != this.teamIndex)) {
							scores[a] += 100;
						}

						if ((unit.node < 83) &&
								(unit.targetNode >= 84 ||
								(unit.targetNode == 15 + (17 * teamIndex) && teamIndex != 0) ||
								(teamIndex == 0 && unit.targetNode == 83))
								) {
							scores[a] += 20;
						}

						// Penalises overshooting 90 + 7 * team; for team 1 and command 4, a unit
						// on node 94 reaches 98 > 97 and loses 40.
						if ((unit.node + this.command) > 90 + (7 * teamIndex)) {
							scores[a] -= 40;
						}
						
						if (firstOwner == this.teamIndex || secondOwner == this.teamIndex) {
							scores[a] += 10;
						}

						if (this.aiLevel >= 2) {
							int distance = gamescreen.searchFree(true, unit.node, this.teamIndex);
							
							if (distance < 12 && gamescreen.slotTable[unit.node][3] == 0) {
								scores[a] += 50;

								if (gamescreen.isPairOnRow(unit.node, this.teamIndex)) {
									scores[a] -= 50;
								}
							} else if (distance > 11 && gamescreen.slotTable[unit.node][3] != 0) {
								scores[a] += 50;
							}

							// Each node of distance costs 2 points.
							scores[a] -= (distance << 1);

							if (this.aiLevel >= 3) {
								distance = gamescreen.searchFree(true, unit.targetNode, this.teamIndex);
								
								if (distance < 12 && gamescreen.slotTable[unit.targetNode][3] == 0) {
									scores[a] -= 60;
								} else if (distance > 11 && gamescreen.slotTable[unit.targetNode][3] != 0) {
									scores[a] += 60;
								}

								// Adds up to 20 points, falling by 2 per node of distance; a
								// distance of 4 adds 12, and 10 or more adds nothing.
								distance = 20 - (2 * gamescreen.searchFree(false, unit.targetNode, this.teamIndex));
								if (distance > 0) {
									scores[a] += distance;
								}
							}
						}
					}
				}
			}
			
			int bestIndex = 0;
			int bestRating = scores[bestIndex];
			
			//choose
			for (int a = 1; a < slotCount; a++) {
				// The strict comparison keeps the lowest index on ties.
				if (scores[a] > bestRating) {
					bestIndex = a;
					bestRating = scores[a]; 
				}
			}
			
			moveUnit(bestIndex, this.command);
			
			break;
		}
	}
	
	// Called only from a GameScreen branch that waits on firstFrame, which stays true.
	public final void startWalk() {
	}
	
	public final void moveUnit(int i, int command) {
		slots[i].stepsLeft = command; //move delta
		slots[i].animBase = gamescreen.slotColorMask(this.slots[i].node, true);
		slots[i].animFlags = gamescreen.slotNibble(this.slots[i].node, true);
		slots[i].startWalk();
		// notifyOnArrive is set so the unit reports its result when the walk ends; focus moves to
		// the unit that was moved.
		slots[i].notifyOnArrive = true;

		state = 3;
		focusIndex = (byte) i;
	}
	
	private int countFrontRow()
	{
		int count = 0;
		int slotIndex = slotCount - 1;
		
		for (; slotIndex >= 0; slotIndex--)
		{
			// Counts units on nodes below 16, the group that needs a 5 to leave.
			if (this.slots[slotIndex].node < 16)
				count++;
		}
		
		return count;
	}
	
	private void checkCompletion() {
		// State 10 is final. Otherwise a capture beats an arrival, which beats a six; with none of
		// these, a 20-tick countdown starts in state 6.
		if (this.state == 10) return;
		
		// A capture gives a bonus move of 20 and an arrival gives one of 10. layoutSlots re-marks
		// the units for that move before state 8.
		if (this.captured) {
			this.captured = false;
			this.command = 20;
			
			layoutSlots();
			
			this.state = 8;
			this.gamescreen.showText(GameScreen.ingameText[4] + " " + (this.teamIndex + 1) + ":\n" + GameScreen.ingameText[10] + "\n" + GameScreen.ingameText[11], 4);
		} else if (this.arrived) {
			this.arrived = false;
			this.command = 10;
			
			layoutSlots();
			
			this.state = 8;
			this.gamescreen.showText(GameScreen.ingameText[4] + " " + (this.teamIndex + 1) + ":\n" + GameScreen.ingameText[12] + "\n" + GameScreen.ingameText[13], 4);
		} else if (this.rolledSix) {
			this.state = 1;
			this.gamescreen.rollDice();
			
			if (this.mode == 1) this.gamescreen.showText(GameScreen.ingameText[4] + " " + (this.teamIndex + 1) + ":\n" + GameScreen.ingameText[14], 4);
		} else {
			// With no capture, arrival or six, the 20-tick countdown in state 6 starts.
			this.timer = 20;
			this.state = 6;
		}
	}

}
