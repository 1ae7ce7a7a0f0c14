import javax.microedition.lcdui.Graphics;

/**
 * Game object whose behaviour is picked by type. Positions and speeds are fixed point with 8
 * fraction bits, so 256 units make one pixel and 2048 units make one 8-pixel tile (x >> 11 is the
 * tile column). The type values carry class bits, tested as masks all through the file: 0x10000,
 * 0x20000 and 0x40000. For example 458754 is 0x70002, which has all three bits, and 196613 is
 * 0x30005.
 */
final class Actor {

	int worldX;
	int worldY;
	int speedX;
	int speedY;
	int drawLayer;

	int type;
	int flags;
	int tag;
	int screenFlags;
	int state;
	int moveFlags;
	int timer;

	SpriteSheet sheet;
	/**
	 * Fixed sprite frame to draw. When it is -1, the frame comes from the current animation
	 * instead.
	 */
	int spriteOverride;
	int animId;
	int frameIndex;
	int frameTick;

	/**
	 * Bounds array reused by computeBounds. Callers change its entries in place, and those changes
	 * last only until the next computeBounds call on this actor.
	 */
	int[] bounds;
	int[] params;
	Actor parent;
	Actor partner;
	Actor target;
	/**
	 * Set by updateTerminal when a type 458756 partner is handed over. knockDown skips the level
	 * event for that actor.
	 */
	static Actor pendingPartner = null;
	// sprite sheet index for each prop kind of type 13
	static final int[] PROP_SHEETS = { 19, -1, -1, 20, -1, -1, -1, 21, -1, 22, -1, -1, -1, 23, 24, -1, 25, 26, 27 };
	/**
	 * Output of scanDirection: the number of pixels to step back out of a wall, or 0 when no way
	 * out was found within 15 pixels.
	 */
	static int scanStep;
	static int dirX;
	static int dirY;
	/**
	 * Alarm countdown shared by all actors. 0 means no alarm is running. raiseAlarm sets it to
	 * 120.
	 */
	static int alarm = 0;

	Actor() {
		spriteOverride = -1;
	}

	/**
	 * Builds a world actor from level data. x and y are in pixels and are stored shifted into
	 * fixed point. Each type expects initArgs to have enough entries for its case. Every actor
	 * built here is added to the world list at the end, even if a case has already called
	 * removeActor.
	 */
	Actor(int typeId, int sheetIndex, Actor parentActor, int x, int y, int[] initArgs) {
		this.worldX = x << 8;
		this.worldY = y << 8;
		this.type = typeId;
		this.screenFlags = 0;
		// Default state 31 is the idle or tick state that several update routines switch on.
		this.state = 31;
		this.parent = parentActor;
		this.sheet = SpriteSheet.getSprite(sheetIndex);
		this.spriteOverride = -1;
		this.bounds = new int[4];
		// Layer 3 is used when the screen is flipped, otherwise layer 0. Some types set their own
		// layer below.
		this.drawLayer = GameScreen.flipMode ? 3 : 0;

		switch (typeId) {
		case 1:
			this.params = new int[10];
			this.drawLayer = 2;
			break;

		case 7:
			this.state = 13;
			break;

		case 8:
			this.params = new int[8];
			// The level gives the end point in half units. Halving and then shifting by 8 puts it
			// in fixed point: 40 becomes 20 px, which is 5120.
			this.params[0] = (initArgs[0] >> 1) << 8;
			this.params[1] = (initArgs[1] >> 1) << 8;
			this.params[2] = initArgs[2];
			this.params[3] = initArgs[3];
			this.params[4] = 1;
			this.params[5] = 0;
			this.params[6] = this.params[0];
			this.params[7] = this.params[1];
			// The starting animation follows the direction toward the end point. On a vertical
			// line it is 3 when the end is above and 2 when below; otherwise it is 0 when the end
			// is to the left and 1 when it is to the right.
			int anim8 = (this.worldX == this.params[0])
					? (this.worldY > this.params[1] ? 3 : 2)
					: (this.worldX > this.params[0] ? 0 : 1);
			this.setAnim(anim8);
			this.drawLayer = 1;
			break;

		case 9:
			this.params = new int[4];
			this.params[0] = initArgs[0];
			this.params[1] = initArgs[1];
			this.params[2] = initArgs[2];
			this.params[3] = 0;
			// Freezes the animation: advanceFrame never advances an actor with this bit. The frame
			// is instead stepped by hand in updateSentry.
			this.flags |= 0x8000000;
			this.setAnim(0);
			break;

		case 10:
			this.params = new int[5];
			// The second argument picks one of two sheets, and params[1] keeps that choice for
			// updateTerminal.
			if (initArgs[1] == 0) {
				this.sheet = SpriteSheet.getSprite(17);
			} else {
				this.sheet = SpriteSheet.getSprite(18);
			}
			this.params[0] = initArgs[0];
			this.params[1] = initArgs[1];
			this.params[2] = initArgs[2];
			// The key packs the spawn pixel position as (x << 8) + y. It is looked up in
			// GameScreen.savedTerminals, which holds 8 pairs of key and value.
			this.tag = (x << 8) + y;
			for (int i = 0; i < 8; i++) {
				// A matching pair restores params[4]. When several pairs match, the last one wins.
				if (GameScreen.savedTerminals[i * 2] == (short) this.tag) {
					this.params[4] = GameScreen.savedTerminals[i * 2 + 1];
				}
			}
			break;

		case 11:
			this.params = new int[4];
			this.params[0] = initArgs[0] >> 1;
			this.params[1] = initArgs[1] >> 1;
			this.tag = initArgs[2];
			for (int i = 0; i < 8; i++) {
				if (GameScreen.savedLifts[i * 2] == this.tag) {
					// A saved height for this tag replaces the spawn Y, so the object comes back
					// where it was left.
					this.worldY = GameScreen.savedLifts[i * 2 + 1] << 8;
				}
			}
			// When it sits in the lower half of its travel range it starts in phase 3 instead of
			// phase 0.
			if ((this.worldY >> 8) > (this.params[0] + this.params[1]) / 2) {
				this.params[2] = 3;
			}
			this.setAnim(0);
			break;

		case 12:
			this.state = 30;
			this.params = new int[1];
			this.params[0] = 0;
			// initArgs may be null here. The actor then keeps animation 0 and adds no flags.
			if (initArgs != null) {
				this.setAnim(initArgs[0]);
				this.flags |= initArgs[1];
			}
			this.drawLayer = 3;
			break;

		case 13:
			// initArgs[0] must index PROP_SHEETS. An entry of -1 there is passed to getSprite as
			// is.
			this.sheet = SpriteSheet.getSprite(PROP_SHEETS[initArgs[0]]);
			this.spriteOverride = initArgs[1];
			if (this.spriteOverride == -1) {
				this.setAnim(initArgs[2]);
				this.frameIndex = initArgs[3];
				// Bit 0 clear means the prop is frozen and taken out of the world list right away.
				// Bit 1 sets the horizontal flip and bit 2 sets the vertical flip.
				if ((initArgs[4] & 1) == 0) {
					this.flags |= 0x8000000;
					GameScreen.removeActor(this);
				}
				if ((initArgs[4] & 2) != 0) {
					this.flags |= 0x1000000;
				}
				if ((initArgs[4] & 4) != 0) {
					this.flags |= 0x2000000;
				}
			}
			break;

		case 14:
			this.params = new int[3];
			this.params[0] = initArgs[0];
			this.params[1] = initArgs[1];
			this.params[2] = initArgs[2];
			this.partner = null;
			this.setAnim(1);
			break;

		case 15:
			this.params = new int[6];
			this.params[0] = (initArgs[0] >> 1) << 8;
			this.params[1] = (initArgs[1] >> 1) << 8;
			this.params[2] = initArgs[2];
			this.params[3] = initArgs[3];
			// Sheet index -2 picks spawn mode (state 2) instead of notify mode (state 1). In spawn
			// mode both arguments are halved: 10 becomes 5.
			if (sheetIndex == -2) {
				this.state = 2;
				this.params[2] >>= 1;
				this.params[3] >>= 1;
			} else {
				this.state = 1;
			}
			this.params[4] = initArgs[4];
			this.params[5] = 0;
			break;

		case 17:
			this.timer = 0;
			// 0x20000000 is set on every explosion.
			this.flags |= 0x20000000;
			if (initArgs[0] != 0) {
				this.flags |= 0x1000000;
			}
			this.speedX = initArgs[1];
			this.speedY = initArgs[2];
			this.setAnim(0);
			break;

		case 18:
			this.params = new int[1];
			this.params[0] = initArgs[0];
			// Pickup sheets follow each other from index 7, one for each item kind.
			this.sheet = SpriteSheet.getSprite(7 + initArgs[0]);
			this.setAnim(0);
			break;

		case 131078:
			this.params = new int[1];
			this.params[0] = initArgs[0];
			this.tag = initArgs[1];
			this.setAnim(0);
			// As with types 10 and 11, a value saved at a checkpoint for this tag (here the frame)
			// replaces the starting one.
			for (int i = 0; i < 8; i++) {
				if (GameScreen.savedDoors[i * 2] == this.tag) {
					this.frameIndex = GameScreen.savedDoors[i * 2 + 1];
				}
			}
			break;

		case 196613:
			this.params = new int[5];
			this.params[0] = initArgs[0];
			this.params[1] = initArgs[1];
			this.setAnim(0);
			// Hit points for this type. hurtTurret takes them away.
			this.timer = 10;
			break;

		// This fall-through is on purpose. 458755 and 458756 start timer at 1 and then add 2,
		// which gives 3 hit points. 458754 gets only the 2.
		case 458755:
		case 458756:
			this.timer = 1;
		case 458754:
			this.timer += 2;
			this.params = new int[8];
			// Patrol limits are halved here and used as pixels, then shifted by 8 in updatePatrol.
			this.params[0] = initArgs[0] >> 1;
			this.params[1] = initArgs[1] >> 1;
			this.params[3] = initArgs[2];
			this.params[2] = initArgs[3];
			this.params[6] = 1;
			// Remembers the spawn height. After a throw, state 26 only restarts the attack when
			// the actor lands at or above this height.
			this.params[7] = this.worldY;
			this.state = 18;
			// A non-zero fifth argument starts the actor in state 23 with animation 9 instead of
			// patrol state 18.
			if (initArgs[4] != 0) {
				this.setAnim(9);
				this.state = 23;
			}
			break;
		}

		// register the actor in the world list
		GameScreen.addActor(this);
	}

	/**
	 * Builds a type 16 shot fired by shooter. x and y are already fixed point. speedVal is stored
	 * in params[2] but updateShot never reads it. The shot lives for 7 ticks. hurtsPlayer
	 * (0x40000000) means the shot can hurt the player.
	 */
	Actor(Actor shooter, int x, int y, boolean facingLeft, boolean hurtsPlayer, int speedVal) {
		this.type = 16;
		this.partner = shooter;
		this.worldX = x;
		this.worldY = y;
		this.drawLayer = 1;
		this.params = new int[3];
		this.params[0] = x;
		// Starting trail length in pixels. updateShot and paintShot read it; a hit shortens it
		// to the distance travelled.
		this.params[1] = 24;
		this.params[2] = speedVal;
		this.timer = 7;
		this.flags |= 0x20000000;
		if (facingLeft) {
			this.flags |= 0x1000000;
		}
		if (hurtsPlayer) {
			this.flags |= 0x40000000;
		}
		this.state = 31;
		this.parent = GameScreen.rootActor;
		GameScreen.addActor(this);
		GameScreen.playSound(4);

		// Every class 0x40000 actor that can see the shot reacts, except the shooter. One already
		// in state 23 is always pulled into combat. Others react only while no alarm is running.
		boolean anyAlerted = false;
		for (int idx = 0; idx < GameScreen.actorCount; idx++) {
			Actor a = GameScreen.actors[idx];
			if ((a.type & 0x40000) == 0 || a == this.partner || !a.hasFlag(4)) {
				continue;
			}
			if (a.state == 23) {
				GameScreen.playSound(12);
				a.showIcon(1);
				if (a.type == 458755) {
					a.startAttack();
				} else {
					a.params[5] = 0;
					a.state = 19;
				}
			} else if (alarm == 0) {
				if (a.state == 19) {
					if (a.type != 458755) {
						a.state = 22;
						anyAlerted = true;
					}
				} else if (a.state == 18) {
					GameScreen.playSound(12);
					a.showIcon(1);
					if (a.type == 458755) {
						a.startAttack();
					} else {
						a.params[5] = 0;
						a.state = 19;
					}
				}
			}
		}

		// The alarm is raised only when an actor switched to state 22 and the player is not in
		// grab state 25.
		if (anyAlerted && GameScreen.player.state != 25) {
			raiseAlarm();
		}

		// A step of 4096 is two tiles (16 px). The shot moves this step back here and the first
		// updateShot tick moves it forward again, so it starts out where it was fired.
		if ((this.flags & 0x1000000) != 0) {
			this.worldX += 4096;
		} else {
			this.worldX -= 4096;
		}
	}

	/**
	 * Changes the animation and restarts it from frame 0. Setting the animation that is already
	 * playing does nothing, so code that is called every tick does not freeze the animation on
	 * frame 0.
	 */
	final void setAnim(int anim) {
		// animTable holds two shorts for each animation: the frame count and the first frame
		// record. Ids above the table are ignored.
		if (anim > sheet.animTable.length / 2) {
			return;
		}

		if (anim == this.animId) {
			return;
		}

		this.animId = anim;
		this.frameIndex = 0;
		this.frameTick = 0;
	}

	/**
	 * True on the last frame of the animation once its last tick has passed. A frame with duration
	 * 0 counts as done as soon as it is reached. Each frame record in frameRecords is 4 bytes:
	 * sprite, duration, event tick and event code.
	 */
	final boolean isAnimDone() {
		if (this.frameIndex != this.sheet.animTable[this.animId * 2] - 1) {
			return false;
		}
		if (this.sheet.frameRecords[(this.sheet.animTable[this.animId * 2 + 1] + this.frameIndex) * 4 + 1] == 0) {
			return true;
		}
		// The duration byte is read unsigned by masking with 255, so durations up to 255 work.
		if (this.frameTick != (this.sheet.frameRecords[(this.sheet.animTable[this.animId * 2 + 1]
				+ this.frameIndex) * 4 + 1] - 1 & 255)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the event code of the current frame, but only on the tick it is set for. Otherwise
	 * it returns 255, meaning no event. An event tick of -1 means the frame has no event.
	 */
	final short currentFrameCode() {
		if (this.sheet.frameRecords[(this.sheet.animTable[this.animId * 2 + 1] + this.frameIndex) * 4 + 2] == -1) {
			return 255;
		}
		if (this.sheet.frameRecords[(this.sheet.animTable[this.animId * 2 + 1] + this.frameIndex) * 4 + 2] != this.frameTick) {
			return 255;
		}
		return (short) (this.sheet.frameRecords[(this.sheet.animTable[this.animId * 2 + 1] + this.frameIndex) * 4 + 3] & 255);
	}

	/**
	 * Returns the world-space box {left, top, right, bottom} of the current frame, placed at the
	 * frame's anchor and mirrored when the actor is flipped. The same array is reused on every
	 * call.
	 */
	final int[] computeBounds() {
		if (bounds == null) {
			bounds = new int[4];
		}

		if (sheet != null) {
			int frame = spriteOverride;
			if (spriteOverride == -1) {
				frame = sheet.frameRecords[(sheet.animTable[animId * 2 + 1] + frameIndex) * 4] & 255;
			}
			// frameSizes holds 4 bytes per frame: width, height, anchor x and anchor y. They are
			// in doubled screen pixels (see paintSprite), so << 7 turns them into fixed point. For
			// example a width of 16 gives 8 px, which is 2048.
			int off = frame * 4;

			if ((flags & 0x1000000) != 0) { // facing left
				bounds[0] = worldX + (sheet.frameSizes[off + 2] << 7)
						- ((sheet.frameSizes[off + 0] & 255) << 7);
				bounds[2] = worldX + (sheet.frameSizes[off + 2] << 7);
			} else {
				bounds[0] = worldX - (sheet.frameSizes[off + 2] << 7);
				bounds[2] = worldX - (sheet.frameSizes[off + 2] << 7)
						+ ((sheet.frameSizes[off + 0] & 255) << 7);
			}

			if ((flags & 0x2000000) != 0) { // flipped vertically
				bounds[1] = worldY + (sheet.frameSizes[off + 3] << 7)
						- ((sheet.frameSizes[off + 1] & 255) << 7);
				bounds[3] = worldY + (sheet.frameSizes[off + 3] << 7);
			} else {
				bounds[1] = worldY - (sheet.frameSizes[off + 3] << 7);
				bounds[3] = worldY - (sheet.frameSizes[off + 3] << 7)
						+ ((sheet.frameSizes[off + 1] & 255) << 7);
			}
		} else if (this.type == 15) {
			this.bounds[0] = this.worldX;
			this.bounds[1] = this.worldY;
			this.bounds[2] = this.params[0];
			this.bounds[3] = this.params[1];
		}

		return bounds;
	}

	/**
	 * Inclusive overlap test on {left, top, right, bottom} boxes. Touching edges count as overlap.
	 */
	private static final boolean rectsOverlap(int[] a, int[] b) {
		if (a[0] > b[2]) {
			return false;
		}
		if (a[2] < b[0]) {
			return false;
		}
		if (a[1] > b[3]) {
			return false;
		}
		if (a[3] < b[1]) {
			return false;
		}
		return true;
	}

	/**
	 * Works out where the actor stands to the 88 px view, from the actor's box converted to screen
	 * pixels. Bit 4 (part of 7) means visible. For class 0x10000, bit 2 means at least 8 px inside
	 * the view. For class 0x40000, bit 1 means within 48 px sideways and 16 px up or down of the
	 * view, and bit 8 means at least 6 px inside it. Shots (16) and grenades (17) are always
	 * treated as visible.
	 */
	final void updateScreenFlags() {
		if (type == 16 || type == 17) {
			screenFlags = 7;
			return;
		}

		int screenOffX = 0;
		int screenOffY = 0;

		// The parent chain (camera and so on) holds the pixel offsets that turn world space into
		// screen space.
		for (Actor cur = parent; cur != null; cur = cur.parent) {
			screenOffX += cur.worldX >> 8;
			screenOffY += cur.worldY >> 8;
		}

		int[] bnd = computeBounds();
		// Moving the left and top edges back by 88 px turns the "on screen" test into a plain sign
		// test against the 88 px view. Example: a box 10..20 px from the origin becomes -78..20
		// and counts as visible.
		bnd[0] = screenOffX + (bnd[0] >> 8) - 88;
		bnd[1] = screenOffY + (bnd[1] >> 8) - 88;
		bnd[2] = screenOffX + (bnd[2] >> 8);
		bnd[3] = screenOffY + (bnd[3] >> 8);

		// A type 8 line reaches out to its end point, so its box is widened by that distance to
		// keep it updating while only the line is on screen.
		if (type == 8) {
			int dx = (params[0] - worldX) >> 8;
			if (dx < 0) {
				bnd[0] += dx;
			} else {
				bnd[2] += dx;
			}
			int dy = (params[1] - worldY) >> 8;
			if (dy < 0) {
				bnd[1] += dy;
			} else {
				bnd[3] += dy;
			}
		} else if (type == 9) {
			// Sentries see further than their sprite: the box grows by 36 px on each side and 48
			// px downward.
			bnd[0] -= 36;
			bnd[2] += 36;
			bnd[3] += 48;
		}

		screenFlags = 0;

		// Bit 4 (as part of 7) is set only when the box covers the 0,0 corner after the shift
		// above.
		if (bnd[0] < 0 && bnd[2] >= 0 && bnd[1] < 0 && bnd[3] >= 0) {
			screenFlags = 7;
		}

		if ((type & 0x10000) != 0 && bnd[0] <= -8 && bnd[2] >= 8 && bnd[1] <= 0 && bnd[3] >= 0) {
			screenFlags |= 2;
		}

		if ((type & 0x40000) != 0) {
			if (bnd[0] <= 48 && bnd[2] >= -48 && bnd[1] <= 16 && bnd[3] >= -16) {
				screenFlags |= 1;
			}
			if (bnd[0] <= -6 && bnd[2] >= 6 && bnd[1] <= 0 && bnd[3] >= 0) {
				screenFlags |= 8;
			}
		}

		// A type 196613 actor also gets bit 8 whenever its X is between -8 and 95 screen px,
		// whatever its height.
		if (type == 196613) {
			int scrX = screenOffX + (worldX >> 8);
			if (scrX >= -8 && scrX < 96) {
				screenFlags |= 8;
			}
		}
	}

	final boolean hasFlag(int mask) {
		return (screenFlags & mask) != 0;
	}

	/**
	 * Resets the player for a level start or respawn at fixed-point x and y. params and parent
	 * must already exist. The level number sets the starting params[4] and params[5].
	 */
	final void spawnAt(int x, int y, boolean facingLeft) {
		pendingPartner = null;
		timer = 3;
		alarm = 0;
		state = 0;
		moveFlags = 0;
		// 16777216 is 0x1000000, the facing-left bit. All other flags are cleared.
		flags = facingLeft ? 16777216 : 0;
		setAnim(0);
		// params[2] < 0 makes a later death end in state 0 instead of state 17 (see hurtPlayer).
		params[2] = -1;
		params[0] = 0;
		params[1] = 0;
		params[9] = 0;
		partner = null;
		target = null;
		GameScreen.rifleAiming = false;
		speedX = 0;
		speedY = 0;
		worldX = x;
		worldY = y;
		params[3] = parent.worldY;
		params[4] = 1;
		if (GameScreen.mission <= 3) {
			params[5] = 1;
		} else if (GameScreen.mission == 4) {
			params[5] = 0;
			params[4] = 0;
		} else if (GameScreen.mission == 5) {
			params[5] = 3;
		} else {
			params[5] = 7;
		}
		// Starting ammo and item counts. updatePickup refills them to these same values.
		params[6] = 12;
		params[7] = 4;
		params[8] = 6;

		int px = worldX >> 8;
		int py = worldY >> 8;

		// drop down to the ground, then back up out of it
		while (true) {
			int leftTile = GameScreen.getTileAtPixel(px - 1, py);
			int rightTile = GameScreen.getTileAtPixel(px, py);
			// Two columns are tested, the pixel left of X and the pixel at X, because the actor's
			// feet cover both.
			if (isSolid(leftTile) || isSolid(rightTile)) {
				break;
			}
			py++;
		}
		while (true) {
			int leftTile = GameScreen.getTileAtPixel(px - 1, py);
			int rightTile = GameScreen.getTileAtPixel(px, py);
			if (!isSolid(leftTile) && !isSolid(rightTile)) {
				worldY = py << 8;
				int[] bnd = computeBounds();
				// center the camera (parent) on the actor
				parent.worldX = -worldX + (facingLeft ? 14336 : 8192);
				parent.worldY = -(bnd[1] + bnd[3]) / 2 + 11264;
				return;
			}
			py--;
		}
	}

	/**
	 * True when this actor is visible and the player stands in a clear line at height y from this
	 * actor, in the direction it faces.
	 */
	private boolean canHitPlayerAt(int y) {
		if (!hasFlag(4)) {
			return false;
		}
		return GameScreen.player.hasClearLine(worldX, y, (flags & 0x1000000) != 0);
	}

	/**
	 * Checks whether something at x,y facing the given way can reach this actor through open
	 * tiles. The caller must stand at height y inside this actor's box, leaving out the top 5
	 * units. An actor in state 13 can never be reached.
	 */
	private final boolean hasClearLine(int x, int y, boolean facingLeft) {
		if (state == 13) {
			return false;
		}

		int[] bnd = computeBounds();
		// The box is widened to include the anchor point, so a sprite drawn to one side still
		// covers worldX.
		if (worldX < bnd[0]) {
			bnd[0] = worldX;
		}
		if (worldX > bnd[2]) {
			bnd[2] = worldX;
		}

		if (bnd[1] + 5 <= y && bnd[3] >= y) {
			// An actor that is behind the line of sight cannot be reached.
			if ((facingLeft ? x - bnd[0] : bnd[2] - x) < 0) {
				return false;
			}

			int gap = facingLeft ? x - bnd[2] : bnd[0] - x;
			// A caller already overlapping the box always has a clear line.
			if (gap < 0) {
				return true;
			}

			// Range is 40 px when the two face the same way and 48 px otherwise.
			if (gap > (((flags & 0x1000000) != 0) == facingLeft ? 10240 : 12288)) {
				return false;
			}

			int tileX = x >> 11;
			int tileY = y >> 11;

			// Every tile from the caller to the near edge of the box must be non-solid.
			if (facingLeft) {
				int endX = x - gap >> 11;
				for (int tx = tileX; tx >= endX; tx--) {
					if (isSolid(GameScreen.getTileAt(tx, tileY))) {
						return false;
					}
				}
				return true;
			}

			int endX = x + gap >> 11;
			for (int tx = tileX; tx <= endX; tx++) {
				if (isSolid(GameScreen.getTileAt(tx, tileY))) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Passes damage to the handler for this type. Other types ignore it. Always returns true, even
	 * when the handler ends in death.
	 */
	final boolean applyDamage(int dmg) {
		switch (type) {
		case 1:
			hurtPlayer(dmg);
			break;
		case 196613:
			hurtTurret(dmg);
			break;
		case 458754:
		case 458755:
		case 458756:
			hurtEnemy(dmg);
			break;
		}

		return true;
	}

	/**
	 * Player hit handling. params[0] is a short invulnerability window set to 5 ticks. Damage of
	 * 500 or more gets through it. Returns false when the hit kills the player.
	 */
	private boolean hurtPlayer(int dmg) {
		if (params[0] != 0 && dmg < 500) {
			return true;
		}

		params[0] = 5;
		moveFlags &= -5;
		timer -= dmg;
		GameScreen.freeCam = false;

		int[] bnd = computeBounds();
		// When the feet are more than 4 px below the box bottom, they are snapped up and the
		// player is pushed out of the ground so the hit pose does not sink into the floor.
		if (worldY > bnd[3] + 1024) {
			worldY = bnd[3] + 1024;
			speedX = 0;
			speedY = 0;
			pushOutOfGround();
			GameScreen.cameraOffsetZ = 0;
		}

		// Being hit while in grab state 25 lets go of the grabbed actor. That actor goes back to
		// patrol state 18.
		if (state == 25) {
			partner.flags &= ~0x8000000;
			partner.state = 18;
			partner.setAnim(3);
			partner = null;
			target = null;
		}

		if (timer <= 0) {
			// A negative params[2] marks a respawn without death: the player goes back to state 0
			// with no death animation.
			if (params[2] < 0) {
				flags &= ~0x8000000;
				state = 0;
			} else {
				setAnim(28);
				flags |= 0x8000000;
				state = 17;
				GameScreen.playSound(3);
			}
			return false;
		}

		setAnim(28);
		flags &= ~0x8000000;
		state = 11;
		return true;
	}

	/**
	 * Enemy hit handling. timer is the hit points. Negative damage is a stun: state 21 for 120
	 * ticks, with no hit points lost. Hits on an actor that is already dead are ignored, and one in
	 * thrown state 26 is finished.
	 */
	private void hurtEnemy(int dmg) {
		if (timer <= 0) {
			return;
		}

		flags |= 0x20000000;

		if (state == 26) {
			timer = 0;
			return;
		}

		if (dmg < 0 && state != 21) {
			GameScreen.playSound(8);
			setAnim(7);
			showIcon(3);

			params[4] = 120;
			state = 21;
			return;
		}

		if (dmg < 0) {
			return;
		}

		timer -= dmg;

		if (timer > 0) {
			if (state != 21) {
				if (animId == 2) {
					setAnim(6);
				} else {
					setAnim(8);
				}
				state = 27;
			}
			return;
		}

		// An enemy that dies while grabbed (state 21) must also release the player from grab state
		// 25.
		if (state == 21) {
			GameScreen.player.flags &= ~0x8000000;
			GameScreen.player.state = 0;
			GameScreen.player.setAnim(0);
			GameScreen.player.partner = null;
			GameScreen.player.target = null;
		}

		knockDown();
		GameScreen.stats[1]++;

		// Keeps only the low 24 bits of the flags, which clears the facing bit and every higher
		// bit.
		flags &= 16777215;
		partner = null;
	}

	/**
	 * Turret hit handling. Each hit that does not kill raises the alarm. On death an effect is
	 * spawned 12 px above the turret.
	 */
	private void hurtTurret(int dmg) {
		if (dmg <= 0 || timer <= 0) {
			return;
		}

		timer -= dmg;

		if (timer > 0) {
			raiseAlarm();
			return;
		}

		int[] effectArgs = { 0, 536870912, 0, 0 };
		new Actor(12, 4, parent, worldX >> 8, (worldY >> 8) - 12, effectArgs);

		setAnim(2);
		state = 30;
	}

	/**
	 * Looks for one class 0x40000 actor, not stunned and alive, whose feet are lower than ours
	 * within about 4 px on each side. That actor is stunned and counted in stats[2]. Only the
	 * first match is hit.
	 */
	private boolean stunEnemyBelow() {
		int[] bnd = computeBounds();
		bnd[0] = worldX - 1024;
		bnd[2] = worldX + 1024;

		for (int i = 0; i < GameScreen.actorCount; i++) {
			Actor other = GameScreen.actors[i];
			if ((other.type & 0x40000) == 0 || other.state == 21 || other.timer <= 0) {
				continue;
			}

			int[] otherBnd = other.computeBounds();
			// Only actors whose feet are lower than ours are hit, so landing on top counts and
			// walking into them side by side does not.
			if (bnd[3] < otherBnd[3]) {
				otherBnd[0] = other.worldX - 1024;
				otherBnd[2] = other.worldX + 1024;
				if (rectsOverlap(bnd, otherBnd)) {
					other.applyDamage(-1);
					GameScreen.stats[2]++;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Draws the actor. Types 458755 and 458756 share one sheet and switch its palette only while
	 * drawing, then set it back to 0 so other users of the sheet are not affected.
	 */
	final void paint(Graphics g) {
		switch (type) {
		case 8:
			paintLaser(g);
			break;
		case 16:
			paintShot(g);
			return;
		case 17:
			paintSprite(g);
			if (timer <= 0) {
				return;
			}

			int screenX = worldX >> 8;
			int screenY = worldY >> 8;
			for (Actor cur = parent; cur != null; cur = cur.parent) {
				screenX += cur.worldX >> 8;
				screenY += cur.worldY >> 8;
			}

			// Screen coordinates are pixels doubled, with a 20 px offset for the top bar. The same
			// mapping is used in every paint routine.
			int px = (screenX << 1) + 0;
			int py = (screenY << 1) + 20;
			for (int i = 0; i < timer * 8; i++) {
				int sparkAlpha = 207 + Math.abs(GameScreen.random.nextInt()) % 48;
				switch (i % 2) {
				case 0:
					g.setColor(0x77ccff | sparkAlpha << 24);

					break;
				case 1:
					g.setColor(16777215 | sparkAlpha << 24);
					break;
				}
				// Sparks are scattered around the blast centre by the product of two random
				// values.
				int sx0 = GameScreen.random.nextInt() % 14 * (GameScreen.random.nextInt() % 14) + px;
				int sx1 = sx0 + GameScreen.random.nextInt() % 8;
				int spy = GameScreen.random.nextInt() % 16 * (GameScreen.random.nextInt() % 16) + (py - 32);
				g.drawLine(sx0, spy, sx1, spy);
			}
			return;
		case 458755:
			this.sheet.paletteIndex = 1;
			paintSprite(g);
			this.sheet.paletteIndex = 0;
			return;
		case 458756:
			this.sheet.paletteIndex = 2;
			paintSprite(g);
			this.sheet.paletteIndex = 0;
			return;
		}

		paintSprite(g);
	}

	private void paintSprite(Graphics g) {
		if (sheet == null) {
			return;
		}

		// 0x4000000 hides the sprite but it still updates. Explosions set it when their animation
		// ends.
		if ((flags & 0x4000000) != 0) {
			return;
		}

		int x = worldX >> 8;
		int y = worldY >> 8;

		for (Actor cur = parent; cur != null; cur = cur.parent) {
			x += cur.worldX >> 8;
			y += cur.worldY >> 8;
		}

		int frame = spriteOverride;
		if (spriteOverride == -1) {
			frame = sheet.frameRecords[(sheet.animTable[animId * 2 + 1] + frameIndex) * 4] & 255;
		}

		sheet.draw(g, frame, (x << 1) + 0, (y << 1) + 20, flags);
	}

	/**
	 * Moves the animation on by one tick. Animations loop back to frame 0. It does nothing when
	 * the actor is frozen (0x8000000) or the frame duration is 0. It also stops while the game is
	 * paused or a text box is open, unless 0x10000000 asks for animation during the pause.
	 */
	final void advanceFrame() {
		if (sheet == null) {
			return;
		}

		if (!GameScreen.paused && !GameScreen.dialogActive || (flags & 0x10000000) != 0) {
			if ((flags & 0x8000000) != 0) {
				return;
			}

			int tickDuration = sheet.frameRecords[(sheet.animTable[animId * 2 + 1] + frameIndex) * 4 + 1];
			if (tickDuration == 0) {
				return;
			}

			frameTick++;
			if (tickDuration > frameTick) {
				return;
			}

			frameTick = 0;
			frameIndex++;
			if (sheet.animTable[animId * 2] > frameIndex) {
				return;
			}

			frameIndex = 0;
		}
	}

	/**
	 * Draws the sensor line of a type 8 actor from the actor to its current end point (params[6]
	 * and params[7]). params[4] 2 (tripped) blinks red and 1 (on) blinks green and yellow. 0 (off)
	 * is not drawn.
	 */
	private final void paintLaser(Graphics g) {
		if (params[4] == 0) {
			return;
		}

		int sx0 = worldX >> 8;
		int sy0 = worldY >> 8;
		int sx1 = params[6] >> 8;
		int sy1 = params[7] >> 8;

		for (Actor cur = parent; cur != null; cur = cur.parent) {
			sx0 += cur.worldX >> 8;
			sy0 += cur.worldY >> 8;
			sx1 += cur.worldX >> 8;
			sy1 += cur.worldY >> 8;
		}

		int col;
		if (params[4] == 2) {
			col = GameScreen.tickCount % 2 == 0 ? -65536 : -36752;
		} else {
			col = GameScreen.tickCount % 2 == 0 ? -16711936 : -256;
		}

		g.setColor(col);
		g.drawLine((sx0 << 1) + 0, (sy0 << 1) + 20, (sx1 << 1) + 0, (sy1 << 1) + 20);
	}

	/**
	 * Draws the light cone of a sentry. frameIndex 0 points left, 2 points right, and 1 or 3 draws
	 * nothing. Nothing is drawn when the sentry is off screen vertically.
	 */
	final void paintBeam(Graphics g) {
		if (frameIndex == 1) {
			return;
		}

		int px = worldX >> 8;
		int py = worldY >> 8;

		for (Actor cur = parent; cur != null; cur = cur.parent) {
			px += cur.worldX >> 8;
			py += cur.worldY >> 8;
		}

		if (py > 81) {
			return;
		}

		if (py < -48) {
			return;
		}

		// params[3] < 0 marks a sentry that has already raised the alarm (see updateSentry). Its
		// cone is drawn at full width in the fixed colour.
		boolean spotted = params[3] < 0;
		int baseColor = spotted ? 2013230967 : 2004352887;
		int holdTicks = frameIndex == 0 ? params[0] : params[2];
		int coneWidth = 24;

		int alpha = 64;

		if (!spotted) {
			int dist = params[3];

			// The cone widens up to halfway through the hold time and narrows again after it;
			// the brightness falls off in the second half only. With holdTicks 40 and dist 30: dist
			// becomes 10, alpha becomes 32 and coneWidth becomes 12.
			if (dist > holdTicks / 2) {
				dist = holdTicks - dist;
				alpha = dist * 64 / (holdTicks / 2);
			}

			coneWidth = dist * 24 / (holdTicks / 2);
		}

		int lineLen = 24;
		int gapStart = lineLen - coneWidth / 2;
		int gapEnd = lineLen + coneWidth / 2;

		if (this.frameIndex == 0) {
			if (px < -2) {
				return;
			}

			if (px > 122) {
				return;
			}

			int[] xs0 = { ((px - 2) << 1) + 0, ((px - 36) << 1) + 0, ((px - 12) << 1) + 0 };
			int[] xs1 = { ((px - 2) << 1) + 0, ((px - gapStart) << 1) + 0, ((px - gapEnd) << 1) + 0 };
			int beamY0 = ((py - 2) << 1) + 20;
			int beamY1 = ((py + 48) << 1) + 20;

			if (spotted) {
				g.setColor(baseColor);
				for (int x = xs1[2]; x < xs1[1] - 4; x += 4) {
					g.drawLine(xs1[0], beamY0, x, beamY1);
				}
			} else {
				g.setColor((alpha << 24) | 16777215);
				for (int x = xs0[1]; x < xs0[2] - 4; x += 4) {
					g.drawLine(xs0[0], beamY0, x, beamY1);
				}
				g.setColor(baseColor);
				for (int x = xs1[2]; x < xs1[1] - 4; x += 4) {
					g.drawLine(xs1[0], beamY0, x, beamY1);
				}
			}
		} else if (this.frameIndex == 2) {
			if (px > 86) {
				return;
			}

			if (px < -38) {
				return;
			}

			int[] xs0 = { ((px + 2) << 1) + 0, ((px + 36) << 1) + 0, ((px + 12) << 1) + 0 };
			int[] xs1 = { ((px + 2) << 1) + 0, ((px + gapStart) << 1) + 0, ((px + gapEnd) << 1) + 0 };
			int beamY0 = ((py - 2) << 1) + 20;
			int beamY1 = ((py + 48) << 1) + 20;

			if (spotted) {
				g.setColor(baseColor);
				for (int x = xs1[1]; x < xs1[2] - 4; x += 4) {
					g.drawLine(xs1[0], beamY0, x, beamY1);
				}
			} else {
				g.setColor((alpha << 24) | 16777215);
				for (int x = xs0[2]; x < xs0[1] - 4; x += 4) {
					g.drawLine(xs0[0], beamY0, x, beamY1);
				}
				g.setColor(baseColor);
				for (int x = xs1[1]; x < xs1[2] - 4; x += 4) {
					g.drawLine(xs1[0], beamY0, x, beamY1);
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Draws the shot's trail: at most params[1] px behind the head, and never past the firing
	 * point params[0]. It turns from yellow to red over 112 px of travel.
	 */
	private void paintShot(Graphics g) {
		int targetX = params[0] >> 8;
		int startX = worldX >> 8;
		int curY = worldY >> 8;

		for (Actor cur = parent; cur != null; cur = cur.parent) {
			targetX += cur.worldX >> 8;
			startX += cur.worldX >> 8;
			curY += cur.worldY >> 8;
		}

		int endX;
		if ((flags & 0x1000000) != 0) {
			if (startX > targetX) {
				startX = targetX;
			}
			endX = startX + params[1];
			if (endX > targetX) {
				endX = targetX;
			}
		} else {
			if (startX < targetX) {
				startX = targetX;
			}
			endX = startX - params[1];
			if (endX < targetX) {
				endX = targetX;
			}
		}

		int distX = (worldX - params[0]) >> 8;
		if (distX < 0) {
			distX = -distX;
		}

		// The green channel falls about 207 steps over 112 px. At 56 px, it is 255 - 103 = 152.
		int green = 255 - distX * 207 / 112;

		if (green > 255) {
			green = 255;
		}

		if (green < 0) {
			green = 0;
		}

		g.setColor(16711680 | green << 8);

		int x0 = (startX << 1) + 0;
		int x1 = (endX << 1) + 0;
		int lineY = (curY << 1) + 20;
		g.drawLine(x0, lineY, x1, lineY);
	}

	/**
	 * Searches backward along the motion for the nearest tile that is not one of 8, 15 or -1. It
	 * moves up to 15 px. When moving diagonally, a clear single axis is preferred and the other
	 * direction is dropped. The result goes to scanStep, dirX and dirY.
	 */
	private void scanDirection(int wx, int wy) {
		if (speedX > 0) {
			dirX = -1;
		} else if (speedX < 0) {
			dirX = 1;
		} else {
			dirX = 0;
		}
		if (speedY > 0) {
			dirY = -1;
		} else if (speedY < 0) {
			dirY = 1;
		} else {
			dirY = 0;
		}

		scanStep = 1;
		while (scanStep < 16) {
			if (dirX != 0 && dirY != 0) {
				int tileY = GameScreen.getTileAtPixel(wx, wy + scanStep * dirY);

				// A tile counts as passable when it is not 0 and not 8, -1 or 15. The check in
				// this form keeps 0 out of the wall set.
				if (tileY == 0 || (tileY != 8 && tileY != -1 && tileY != 15)) {
					dirX = 0;
					return;
				}

				int tileX = GameScreen.getTileAtPixel(wx + scanStep * dirX, wy);

				if (tileX == 0 || (tileX != 8 && tileX != -1 && tileX != 15)) {
					dirY = 0;
					return;
				}
			}

			int tile = GameScreen.getTileAtPixel(wx + scanStep * dirX, wy + scanStep * dirY);
			if (tile != 0 && (tile == 8 || tile == -1 || tile == 15)) {
				scanStep++;
			} else {
				return;
			}
		}

		// No way out within 15 px. A scanStep of 0 tells resolveWallContact to leave the actor
		// where it is.
		scanStep = 0;
	}

	/**
	 * Pushes a free-moving actor out of wall tiles 8, 15 and -1, against its motion. Returns bits:
	 * 1 pushed right, 2 pushed left, 4 pushed down, 8 pushed up (a landing). Hitting a ceiling
	 * bounces the vertical speed back at half strength.
	 */
	private int resolveWallContact() {
		int wx = worldX >> 8;
		int wy = worldY >> 8;
		int tile = GameScreen.getTileAtPixel(wx, wy);

		if (tile == 0) {
			return 0;
		}

		if (tile != 8 && tile != -1 && tile != 15) {
			return 0;
		}

		scanDirection(wx, wy);

		if (scanStep == 0) {
			return 0;
		}

		int result = 0;
		if (dirX == 1) {
			speedX = 0;

			worldX += scanStep << 8;
			result |= 1;
		} else if (dirX == -1) {
			speedX = 0;

			worldX -= scanStep << 8;
			result |= 2;
		}

		if (dirY == 1) {
			speedY = -(speedY / 2);

			worldY += scanStep << 8;
			result |= 4;
		} else if (dirY == -1) {
			speedY = 0;

			worldY -= scanStep << 8;
			result |= 8;
		}

		return result;
	}

	/**
	 * Solid ground for standing and falling: tiles 8, 10, 12 and 15.
	 */
	private static final boolean isSolid(int tile) {
		if (tile == 0) {
			return false;
		}

		if (tile == 8) {
			return true;
		}

		if (tile == 10) {
			return true;
		}

		if (tile == 12) {
			return true;
		}

		if (tile == 15) {
			return true;
		}

		return false;
	}

	/**
	 * Tiles that block sideways movement: 8, 10, 12 and -1. Tile 15 can be stood on but walked
	 * through. Tile -1 blocks but does not count as ground.
	 */
	private static final boolean isBlocking(int tile) {
		if (tile == 0) {
			return false;
		}

		if (tile == 8) {
			return true;
		}

		if (tile == 10) {
			return true;
		}

		if (tile == 12) {
			return true;
		}

		if (tile == -1) {
			return true;
		}

		return false;
	}

	/**
	 * Lifts the actor one pixel at a time until both foot columns are out of solid tiles. Returns
	 * the number of pixels lifted, so 0 means it was already free. Callers use a non-zero result
	 * as "landed".
	 */
	private int pushOutOfGround() {
		int tileX0 = ((worldX >> 8) - 1) >> 3;
		int tileX1 = worldX >> 11;
		int tileY = worldY >> 11;
		int pushed = 0;

		int tile0 = GameScreen.getTileAt(tileX0, tileY);
		int tile1 = GameScreen.getTileAt(tileX1, tileY);

		if (!isSolid(tile0) && !isSolid(tile1)) {
			return pushed;
		}

		do {
			pushed++;
			worldY -= 256;
			tileY = worldY >> 11;
			tile0 = GameScreen.getTileAt(tileX0, tileY);
			tile1 = GameScreen.getTileAt(tileX1, tileY);
		} while (isSolid(tile0) || isSolid(tile1));

		return pushed;
	}

	/**
	 * Counts a new alarm in stats[3] when none is running, and refreshes the alarm timer to 120
	 * once it has dropped below 60.
	 */
	static final void raiseAlarm() {
		// Only an alarm started from zero is counted in stats[3]. A refresh below 60 is not
		// counted again.
		if (alarm <= 0) {
			GameScreen.stats[3]++;
		}

		if (alarm < 60) {
			alarm = 120;
		}
	}

	/**
	 * Shows an effect icon above this actor, using one type 12 partner at a time. An existing icon
	 * is moved and restarted rather than a new one being made. A negative argument n means anim
	 * -n-1, centred on the box and only 6 px up, so -4 gives anim 3. Dead actors show nothing.
	 */
	private void showIcon(int sheetIdx) {
		if (timer <= 0) {
			return;
		}

		int spawnX = 0;
		int spawnY = -24;

		if (sheetIdx < 0) {
			sheetIdx = -sheetIdx - 1;
			int[] bnd = computeBounds();
			spawnX = (bnd[0] + bnd[2]) / 2 - worldX >> 8;
			spawnY = -6;
		}

		if (partner != null) {
			if (partner.type == 12) {
				partner.worldX = spawnX << 8;
				partner.worldY = spawnY << 8;
				if (partner.animId != sheetIdx) {
					partner.animId = sheetIdx;
					partner.frameIndex = 0;
					partner.frameTick = 0;
				}
				// 536870912 is 0x20000000. params[0] = 2 makes updateIcon skip one tick before it
				// checks the animation again.
				partner.flags = 536870912;
				partner.params[0] = 2;
				return;
			}

			// A partner of any other type is dropped from the world list before the icon takes its
			// slot.
			GameScreen.removeActor(partner);
			partner = null;
		}

		int[] initArgs = { sheetIdx, 536870912, 0, 0 };
		partner = new Actor(12, 3, this, spawnX, spawnY, initArgs);
	}

	/**
	 * Puts the enemy into its down state 30 with no hit points. A type 458756 going down sets the
	 * level event 20, unless it is the one already handed over through pendingPartner.
	 */
	private void knockDown() {
		drawLayer = 1;
		setAnim(7);
		state = 30;
		timer = 0;

		if (type == 458756 && this != pendingPartner) {
			GameScreen.triggerFlag = true;
			GameScreen.eventCode = 20;
		}

		partner = null;
	}

	/**
	 * Starts the shooting state 20, but only when at least 8 px of the actor is in view (flag 2). It
	 * turns toward the player. Frame 5 with a huge tick count parks the animation on its end, so
	 * it does not shoot until updateEnemyFire restarts it.
	 */
	private void startAttack() {
		if (!hasFlag(2)) {
			return;
		}

		if (worldX > GameScreen.player.worldX) {
			flags |= 0x1000000;
		} else {
			flags &= -16777217;
		}

		state = 20;

		if (type == 458755) {
			setAnim(2);
			frameIndex = 5;
			frameTick = 9999;

			// Type 458755 starts shooting at once when it has a clear line at standing (16 px)
			// or crouching (8 px) shot height.
			if (GameScreen.player.hasClearLine(worldX, worldY - 4096, (flags & 0x1000000) != 0)
					|| GameScreen.player.hasClearLine(worldX, worldY - 2048, (flags & 0x1000000) != 0)) {
				frameIndex = 0;
				frameTick = 0;
			}
		} else {
			setAnim(1);
			frameIndex = 5;
			frameTick = 9999;
		}
	}

	/**
	 * Shooting state 20. On each event frame a shot is fired, unless the player holds a hostage
	 * that faces this actor. When the animation ends, the actor aims again, first facing forward
	 * and then facing back. With no line either way it drops to alert (22) or, during an alarm, to
	 * search (19).
	 */
	private void updateEnemyFire() {
		if (currentFrameCode() != 255) {
			boolean canAttack = true;

			if (GameScreen.player.state == 25) {
				if ((GameScreen.player.flags & 0x1000000) != (flags & 0x1000000)) {
					int diff = Math.abs((GameScreen.player.worldX >> 8) - (worldX >> 8));
					if (diff > 20) {
						// The player holds a hostage facing this actor and is more than 20 px away.
						// The actor holds its fire so the hostage is not hit, and under 28 px it
						// shows an icon.
						if (diff < 28) {
							showIcon(1);
						}
						canAttack = false;
					}
				} else {
					// When the player faces away with a hostage and has no target, this actor
					// holds its fire.
					if (GameScreen.player.target == null) {
						canAttack = false;
					}
				}
			}

			if (!hasFlag(2)) {
				canAttack = false;
			}

			if (canAttack) {
				// The shot can hurt the player (-5308416 is speedVal, stored only). The shot starts 6 px
				// in front, at 10 or 17 px up depending on the crouch animation 2.
				new Actor(this, worldX + ((flags & 0x1000000) != 0 ? -1536 : 1536),
						worldY - (animId == 2 ? 2560 : 4352), (flags & 0x1000000) != 0, true, -5308416);
			} else {
				frameIndex = 3;
			}
		}

		if (GameScreen.player.state == 25 && (GameScreen.player.flags & 0x1000000) != (flags & 0x1000000)) {
			if (Math.abs((GameScreen.player.worldX >> 8) - (worldX >> 8)) > 20) {
				frameIndex = 3;
			}
		}

		if (!isAnimDone()) {
			return;
		}

		if (hasFlag(2)) {
			boolean facingLeft = (flags & 0x1000000) != 0;
			int probeX = worldX + (facingLeft ? -1024 : 1024);
			boolean canLeft = GameScreen.player.hasClearLine(probeX, worldY - 4096, facingLeft);
			boolean canLeft2 = GameScreen.player.hasClearLine(probeX, worldY - 2048, facingLeft);

			if (canLeft || canLeft2) {
				setAnim(canLeft ? 1 : 2);
				frameIndex = 0;
				frameTick = 0;
				return;
			}

			// The facing bit is flipped to test the other side. When that side is blocked too, the
			// bit is flipped back below so the facing does not change.
			flags ^= 0x1000000;
			boolean facingRight = (flags & 0x1000000) != 0;
			int probeX2 = worldX + (facingRight ? -1024 : 1024);
			boolean canRight = GameScreen.player.hasClearLine(probeX2, worldY - 4096, facingRight);
			boolean canRight2 = GameScreen.player.hasClearLine(probeX2, worldY - 2048, facingRight);

			if (canRight || canRight2) {
				setAnim(canRight ? 1 : 2);
				frameIndex = 0;
				frameTick = 0;
				return;
			}

			flags ^= 0x1000000;
		}

		setAnim(5);

		if (alarm == 0) {
			state = 22;
		} else {
			params[5] = 0;
			state = 19;
			params[6] = (flags & 0x1000000) != 0 ? 3 : 1;
		}
	}

	/**
	 * Shot update. In state 31 it moves 16 px a tick. It hits the player or any visible 0x20000
	 * actor whose narrow box it crosses, or the first solid tile. It then switches to state 32,
	 * which swaps it for an impact effect on the next tick.
	 */
	private void updateShot() {
		switch (state) {
		case 31: {
			timer--;
			if (timer <= 0) {
				GameScreen.removeActor(this);
				return;
			}

			if ((flags & 0x1000000) != 0) {
				worldX -= 4096;
			} else {
				worldX += 4096;
			}

			int rangeLeft;
			int rangeRight;
			int tailX;
			if ((flags & 0x1000000) != 0) {
				rangeLeft = worldX;
				rangeRight = worldX + (params[1] << 8);
				// The trail segment covered in this tick is clamped so it never reaches behind the
				// firing point params[0].
				if (rangeRight > params[0]) {
					rangeRight = params[0];
				}
				tailX = rangeRight;
			} else {
				rangeLeft = worldX - (params[1] << 8);
				rangeRight = worldX;
				if (rangeLeft < params[0]) {
					rangeLeft = params[0];
				}
				tailX = rangeLeft;
			}

			if ((flags & 0x40000000) != 0) {
				int[] playerBnd = GameScreen.player.computeBounds();
				if (GameScreen.player.worldX < playerBnd[0]) {
					playerBnd[0] = GameScreen.player.worldX;
				}
				if (GameScreen.player.worldX > playerBnd[2]) {
					playerBnd[2] = GameScreen.player.worldX;
				}
				if (rangeLeft <= playerBnd[2] && rangeRight >= playerBnd[0] && worldY <= playerBnd[3]
						&& worldY >= playerBnd[1]) {
					// When the player holds a hostage facing the shot, the hostage takes the hit.
					if (GameScreen.player.state == 25 && (flags & 0x1000000) != (GameScreen.player.flags & 0x1000000)) {
						GameScreen.player.partner.applyDamage(1);
					} else {
						GameScreen.player.applyDamage(1);
					}

					// The shot stops at the target's centre, and the trail is cut to the distance
					// travelled.
					worldX = (playerBnd[0] + playerBnd[2]) >> 1;
					params[1] = (worldX - tailX) >> 8;
					if (params[1] < 0) {
						params[1] = -params[1];
					}

					state = 32;
					return;
				}
			}

			for (int idx = 0; idx < GameScreen.actorCount; idx++) {
				Actor a = GameScreen.actors[idx];
				if ((a.type & 0x20000) == 0 || !a.hasFlag(4)) {
					continue;
				}

				// An enemy-owned shot (0x40000000) passes class 0x10000 actors that face the same
				// way as the shot. It hits those that face it.
				if (((a.type & 0x10000) == 0) || (flags & 0x40000000) == 0
						|| (flags & 0x1000000) != (a.flags & 0x1000000)) {
					int[] aBnd = a.computeBounds();

					int cx = (aBnd[0] + aBnd[2]) >> 1;
					// Targets are narrowed to 2 px on each side of their centre, so grazing the
					// sprite edge does not count.
					aBnd[0] = cx - 512;
					aBnd[2] = cx + 512;

					if (rangeLeft <= aBnd[2] && rangeRight >= aBnd[0] && worldY <= aBnd[3] && worldY >= aBnd[1]) {
						// A hit 0x10000 actor is turned to face the shot.
						if ((a.type & 0x10000) != 0) {
							if ((flags & 0x1000000) == 0) {
								a.flags |= 0x1000000;
							} else {
								a.flags &= -16777217;
							}
						}

						a.applyDamage(1);
						worldX = (aBnd[0] + aBnd[2]) >> 1;
						params[1] = (worldX - tailX) >> 8;
						if (params[1] < 0) {
							params[1] = -params[1];
						}

						state = 32;
						return;
					}
				}
			}

			int tileY = worldY >> 11;

			int tile = GameScreen.getTileAt(worldX >> 11, tileY);

			if (tile == 8 || tile == 10 || tile == 12) {
				// Steps back a tile at a time out of the wall, then snaps to the wall face, so the
				// impact sits there (a rightward shot 4 px past it).
				do {
					if ((flags & 0x1000000) != 0) {
						worldX += 2048;
					} else {
						worldX -= 2048;
					}
					tile = GameScreen.getTileAt(worldX >> 11, tileY);
				} while (tile == 8 || tile == 10 || tile == 12);

				if ((flags & 0x1000000) != 0) {
					worldX &= -2048;
				} else {
					worldX = (worldX + 2048 & -2048) + 1024;
				}
				params[1] = (worldX - tailX) >> 8;
				if (params[1] < 0) {
					params[1] = -params[1];
				}

				state = 32;
			}
			break;
		}
		case 32: {
			int[] effectArgs = { 0, 536870912 | (flags & 0x1000000), 0, 0 };
			GameScreen.removeActor(this);
			new Actor(12, 5, GameScreen.rootActor, worldX >> 8, worldY >> 8, effectArgs);
			break;
		}
		}
	}

	/**
	 * Spawner. The anim 0 event spawns a type 458754 partner that faces the player. Anim 1 then
	 * waits. Each time the alarm is at 119 (just raised), a dead or stunned partner is cleared so
	 * another can be spawned. Stunned ones are cleared unless the player is holding them.
	 */
	private void updateSpawner() {
		switch (state) {
		case 31:
			if (animId == 1) {
				if (alarm == 119) {
					if (partner == null) {
						setAnim(0);
					} else {
						if (partner.timer <= 0 || (partner.state == 21 && !(GameScreen.player.state == 25
								&& GameScreen.player.partner == partner))) {
							GameScreen.removeActor(partner);
							partner = null;
							setAnim(0);
						}
					}
				}
			} else {
				if (currentFrameCode() != 255) {
					int[] args = { params[0], params[1], params[2], params[2], 0 };
					partner = new Actor(458754, 1, parent, (worldX >> 8) + 8, worldY >> 8, args);

					if (worldX > GameScreen.player.worldX) {
						partner.flags |= 0x1000000;
					} else {
						partner.flags &= -16777217;
					}
					partner.params[6] = (partner.flags & 0x1000000) != 0 ? 3 : 1;
					partner.state = 18;
				}
				if (isAnimDone()) {
					setAnim(1);
					state = 32;
				}
			}

			break;
		case 32:
			// Stays in state 32 until the alarm falls below 30 (phase 0) or below 60.
			if (alarm < (GameScreen.phase == 0 ? 30 : 60)) {
				state = 31;
			}
			break;
		}
	}

	/**
	 * Moving wall (type 131078). While its box is open it pushes the player, the player's hostage
	 * and visible unstunned 0x40000 actors out to one side. params[0] sets the side. The frames
	 * where it is fully closed (anim 0 frame 7, anim 1 frame 0) push nothing.
	 */
	private void updatePushActors() {
		if (animId == 0 && frameIndex == 7) {
			return;
		}

		if (animId == 1 && frameIndex == 0) {
			return;
		}

		int[] bnd = computeBounds();

		int[] playerBnd = GameScreen.player.computeBounds();
		// A held hostage widens the player's box by 8 px on the hostage side, so both are pushed
		// together.
		if (GameScreen.player.partner != null) {
			if ((GameScreen.player.flags & 0x1000000) != 0) {
				playerBnd[0] -= 2048;
			} else {
				playerBnd[2] += 2048;
			}
		}

		if (bnd[1] <= playerBnd[3] && bnd[3] >= playerBnd[1]) {
			if (params[0] != 0) {
				// The test reaches 8 units (1/32 px) past the wall edge, so actors touching it
				// are pushed too.
				if (bnd[2] > playerBnd[0] && playerBnd[2] > bnd[0] - 8) {
					GameScreen.player.worldX += bnd[2] - playerBnd[0];
					if (GameScreen.player.partner != null) {
						GameScreen.player.partner.worldX += bnd[2] - playerBnd[0];
					}
				}
			} else if (bnd[0] < playerBnd[2] && playerBnd[0] < bnd[2] + 8) {
				GameScreen.player.worldX += bnd[0] - playerBnd[2];
				if (GameScreen.player.partner != null) {
					GameScreen.player.partner.worldX += bnd[0] - playerBnd[2];
				}
			}
		}

		for (int idx = 0; idx < GameScreen.actorCount; idx++) {
			Actor a = GameScreen.actors[idx];
			if ((a.type & 0x40000) == 0 || !a.hasFlag(4) || a.state == 21) {
				continue;
			}

			int[] aBnd = a.computeBounds();

			if (bnd[1] <= aBnd[3] && bnd[3] >= aBnd[1]) {
				if (params[0] != 0) {
					if (bnd[2] > aBnd[0] && aBnd[2] > bnd[0] - 8) {
						a.worldX += bnd[2] - aBnd[0];
					}
				} else {
					if (bnd[0] < aBnd[2] && aBnd[0] < bnd[2] + 8) {
						a.worldX += bnd[0] - aBnd[2];
					}
				}
			}
		}
	}

	/**
	 * Laser tripwire (type 8). params[4] holds 0 off, 1 on, 2 tripped. params[5] counts ticks,
	 * params[3] is the off time and params[2] the on time. A params[5] of -100 means it has been
	 * destroyed by an explosion and stays off.
	 */
	private void updateLaser() {
		if (params[5] == -100) {
			params[4] = 0;
			flags |= 0x8000000;
			return;
		}

		params[5]++;

		if (params[4] == 0 && params[5] > params[3]) {
			params[4] = 1;
			params[5] = 0;
		}

		if (params[4] == 0) {
			return;
		}

		if (params[5] > params[2]) {
			params[4] = 0;
			params[5] = 0;
			return;
		}

		// The beam end is reset to full length each tick, then shortened by each 0x10000 actor
		// that crosses it.
		params[6] = params[0];
		params[7] = params[1];

		for (int i = 0; i < GameScreen.actorCount; i++) {
			if ((GameScreen.actors[i].type & 0x10000) != 0) {
				blocksBeam(GameScreen.actors[i]);
			}
		}

		// Beam length in pixels along its axis, measured after the blocking actors have shortened
		// it.
		int dist = worldY == params[1] ? Math.abs(params[6] - worldX) >> 8 : Math.abs(params[7] - worldY) >> 8;

		// Only the player trips the alarm, and only while more than 8 px of beam are left after the
		// actors above have cut it, so an actor right at the emitter shields the player. The player
		// in state 13 is ignored.
		if (dist > 8 && GameScreen.player.state != 13 && blocksBeam(GameScreen.player)) {
			params[4] = 2;
			raiseAlarm();
			return;
		}

		params[4] = 1;
	}

	/**
	 * Shortens the beam (params[6] and params[7]) to stop at the actor when the actor crosses it.
	 * Returns true when blocked. A stunned 0x40000 actor is narrowed to 2 px on each side. When it
	 * is not the player's hostage, a horizontal beam reaches 4 px further into it.
	 */
	private boolean blocksBeam(Actor actor) {
		int refX = params[6];
		int refY = params[7];
		int[] bnd = actor.computeBounds();

		if ((actor.type & 0x40000) != 0 && actor.state == 21) {
			bnd[0] = actor.worldX - 512;
			bnd[2] = actor.worldX + 512;
		}

		// A vertical beam (the end has the same X). The box is trimmed by 1 px on each side.
		if (worldX == refX) {
			bnd[0] += 256;
			bnd[2] -= 256;

			if (refY > worldY) {
				if (refY >= bnd[1] && worldY <= bnd[3]) {
					if (worldX >= bnd[0] && worldX <= bnd[2]) {
						params[7] = bnd[1] + bnd[3] >> 1;
						return true;
					}
				}
			} else {
				if (worldY >= bnd[1] && refY <= bnd[3]) {
					if (worldX >= bnd[0] && worldX <= bnd[2]) {
						params[7] = bnd[1] + bnd[3] >> 1;
						return true;
					}
				}
			}
		} else {
			bnd[0] = actor.worldX - 768;
			bnd[2] = actor.worldX + 768;

			if (refX > worldX) {
				if (worldY >= bnd[1] && worldY <= bnd[3] && refX >= bnd[0] && worldX <= bnd[2]) {
					params[6] = bnd[0] + 512;
					if ((actor.type & 0x40000) != 0 && actor.state == 21 && actor != GameScreen.player.partner) {
						params[6] -= 1024;
					}
					return true;
				}
			} else {
				if (worldY >= bnd[1] && worldY <= bnd[3] && worldX >= bnd[0] && refX <= bnd[2]) {
					params[6] = bnd[2] - 512;
					if ((actor.type & 0x40000) != 0 && actor.state == 21 && actor != GameScreen.player.partner) {
						params[6] += 1024;
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sentry (type 9) steps frameIndex 0→1→2→3→0, holding on each: frame 0 for params[0] ticks,
	 * frame 2 for params[2], and frames 1 and 3 for params[1]. Frames 0 and 2 each watch two zones
	 * for the player. A params[3] of -100 means it was knocked out by an explosion and is stuck on
	 * frame 1.
	 */
	private void updateSentry() {
		if (params[3] == -100) {
			frameIndex = 1;
			return;
		}

		params[3]++;
		int holdTime = frameIndex == 0 ? params[0] : frameIndex == 2 ? params[2] : params[1];

		if (params[3] > holdTime) {
			params[3] = 0;
			frameIndex++;

			if (frameIndex > 3) {
				frameIndex = 0;
			}
		}

		if (GameScreen.player.state == 13) {
			return;
		}

		if (frameIndex == 0) {
			int[] playerBnd = GameScreen.player.computeBounds();
			int[] sector1 = { worldX - 7168, worldY + 9216, worldX - 2560, worldY + 11264 };
			int[] sector2 = { worldX - 3072, worldY + 2560, worldX - 2048, worldY + 6144 };

			if (rectsOverlap(playerBnd, sector1) || rectsOverlap(playerBnd, sector2)) {
				raiseAlarm();
				// -1 restarts the hold count from 0 on the next tick, so the sentry keeps looking
				// this way after it sees the player.
				params[3] = -1;
			}
		} else if (frameIndex == 2) {
			int[] playerBnd = GameScreen.player.computeBounds();
			int[] sector3 = { worldX + 2560, worldY + 9216, worldX + 7168, worldY + 11264 };
			int[] sector4 = { worldX + 2048, worldY + 2560, worldX + 3072, worldY + 6144 };

			if (rectsOverlap(playerBnd, sector3) || rectsOverlap(playerBnd, sector4)) {
				raiseAlarm();
				params[3] = -1;
			}
		}
	}

	/**
	 * Trigger zone (type 15). Fires once when the player's box enters the area between worldX,
	 * worldY and params[0], params[1]. It rearms only after the player leaves the area plus a 16
	 * px margin. State 1 sends event params[2] and optional text params[3]-1. State 2 saves a checkpoint
	 * with the respawn point params[2], params[3]. A non-zero params[4] removes the trigger after it fires.
	 */
	private void updateTrigger() {
		if (GameScreen.player.timer <= 0) {
			return;
		}

		int[] playerBnd = GameScreen.player.computeBounds();

		int triggerRight = params[0];
		int triggerBottom = params[1];

		if (params[5] != 0) {
			if (playerBnd[0] > triggerRight + 4096 || playerBnd[2] < worldX - 4096 || playerBnd[1] > triggerBottom + 4096
					|| playerBnd[3] < worldY - 4096) {
				params[5] = 0;
				return;
			}
		} else {
			if (playerBnd[0] > triggerRight || playerBnd[2] < worldX || playerBnd[1] > triggerBottom
					|| playerBnd[3] < worldY) {
				return;
			}
		}

		if (params[5] != 0) {
			return;
		}

		params[5] = 1;

		switch (state) {
		case 1:
			GameScreen.notifyEvent(params[2]);
			if (params[3] <= 0) {
				break;
			}
			GameScreen.startText(params[3] - 1);
			break;
		case 2:
			GameScreen.saveCheckpoint(params[2], params[3],
					(GameScreen.player.flags & 0x1000000) != 0);
			break;
		}

		if (params[4] != 0) {
			GameScreen.removeActor(this);
		}
	}

	/**
	 * Effect icon (type 12). It is removed the tick after its animation ends and clears its
	 * owner's partner link. params[0] = 2, set by showIcon, delays the check by one tick after
	 * the icon is reused.
	 */
	private void updateIcon() {
		if (params[0] == 1) {
			GameScreen.removeActor(this);
			if (this.parent != null) {
				if ((parent.type & 0x40000) != 0) {
					parent.partner = null;
				}
			}
		} else if (params[0] == 2) {
			params[0] = 0;
		} else if (isAnimDone()) {
			params[0] = 1;
		}
	}

	/**
	 * Player update. params[0] is the hit cooldown and params[1] a short timer; both count down to
	 * 0. A player 3 or more rows of 16 px below floorRow dies at once. The rifle aim is updated
	 * before and after the state handler, so a change made during this tick shows the same tick.
	 */
	private void updatePlayer() {
		flags |= 0x20000000;

		params[1]--;
		if (params[1] < 0) {
			params[1] = 0;
		}

		params[0]--;
		if (params[0] < 0) {
			params[0] = 0;
		}

		GameScreen.timerRunning = true;

		// The player does not act while the grenade fuse (grenadeFuse) runs, unless grenadeThrown is set.
		if (GameScreen.grenadeFuse > 0 && !GameScreen.grenadeThrown) {
			return;
		}

		if (state != 17 && (worldY >> 12) - 3 >= GameScreen.floorRow) {
			timer = 0;
			setAnim(27);
			state = 17;
			GameScreen.playSound(3);
		}

		GameScreen.updateCamera();

		// While the rifle is aimed, any state except 0 switches back to the pistol (params[4] 1).
		if (GameScreen.rifleAiming && state != 0) {
			params[4] = 1;
		}

		GameScreen.updateRifleAim();

		switch (state) {
		case 0:
			updateStand();
			break;
		case 1:
			updateWalk();
			break;
		case 2:
			updateClimb();
			break;
		case 3:
			updateAim();
			break;
		case 4:
			updateShoot();
			break;
		case 6:
			updateLedge();
			break;
		case 7:
			updateLedgeCatch();
			break;
		case 8:
			updateHang();
			break;
		case 9:
			updateClimbUp();
			break;
		case 10:
			updateJump();
			break;
		case 11:
			if (!isAnimDone()) {
				break;
			}

			state = 0;
			break;
		case 12:
			updateClimbDown();
			break;
		case 13:
			setAnim(25);
			drawLayer = 0;
			if ((GameScreen.keysDown & 0x5018) == 0) {
				break;
			}

			state = 0;
			drawLayer = 2;
			break;
		case 14:
			updateLadder();
			break;
		case 15:
			if (!isAnimDone()) {
				break;
			}

			worldY += 7168;
			setAnim(29);
			flags |= 0x8000000;
			state = 14;
			break;
		case 16:
			if ((moveFlags & 1) != 0) {
				setAnim(5);
			} else {
				setAnim(0);
			}
			break;
		case 17:
			updateDeath();
			break;
		case 25:
			updateGrab();
			break;
		}

		// Bit 8 (standing on a lift, set by landOnLift) lasts only one tick.
		moveFlags &= -9;

		if (GameScreen.rifleAiming && state != 0) {
			params[4] = 1;
		}

		GameScreen.updateRifleAim();
	}

	/**
	 * Ledge state 6. After the climb animation it looks for a ledge tile above: 11, or 10 and 12
	 * with position fixes for the side. When one is found it hangs from that ledge (moveFlags bit 4).
	 * With a solid tile right overhead it climbs up (state 9). Otherwise it hangs where it is
	 * (state 8).
	 */
	private void updateLedge() {
		speedX = 0;

		if (!isAnimDone() && animId != 14) {
			return;
		}

		if (GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 1) == 8
				|| GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 1) == 10
				|| GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 1) == 12) {
			speedY = 0;
			setAnim(11);
			state = 9;
			return;
		}

		// Doubles the camera's vertical offset.
		GameScreen.cameraOffsetZ *= 2;
		boolean foundEdge = false;
		if ((flags & 0x1000000) != 0) {
			int tile = GameScreen.getTileAt((worldX >> 11) - 1, (worldY >> 11) - 3);
			if (tile == 11) {
				foundEdge = true;
			} else if (tile == 12) {
				// -512 aligns to 2 px, and the ±3072 / 1024 / 2048 offsets line the hands up with
				// the edge of that ledge tile.
				worldX &= -512;
				worldX -= 3072;
				foundEdge = true;
			} else if (tile == 10) {
				worldX &= -512;
				worldX += 1024;
				foundEdge = true;
			}
		} else {
			int tile = GameScreen.getTileAt((worldX >> 11) + 1, (worldY >> 11) - 3);
			if (tile == 11) {
				foundEdge = true;
			} else if (tile == 10) {
				worldX &= -512;
				worldX += 2048;
				foundEdge = true;
			} else if (tile == 12) {
				worldX &= -512;
				worldX -= 2048;
				foundEdge = true;
			}
		}

		if (foundEdge) {
			worldY &= -512;
			moveFlags &= -2;
			moveFlags &= -3;
			moveFlags |= 4;
			setAnim(22);
			state = 0;
		} else {
			state = 8;
		}
	}

	/**
	 * Climb-up state 9. After the animation the player is snapped to the next column centre, 32
	 * px higher. A blocked or solid tile above means the player is crouching.
	 */
	private void updateClimbUp() {
		if (!isAnimDone()) {
			return;
		}

		boolean facingLeft = (flags & 0x1000000) != 0;
		worldX += facingLeft ? -2048 : 256;
		worldX &= -2048;
		worldX += 1024;
		worldY -= 8192;

		int tile = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 2);
		// Tile -1 overhead is not solid, but it still forces a crouch.
		if (tile == -1 || isSolid(tile)) {
			moveFlags |= 1;
			setAnim(5);
		} else {
			setAnim(0);
		}

		state = 0;
	}

	private void updateLedgeCatch() {
		if (frameIndex == 2) {
			stunEnemyBelow();
		}

		if (!isAnimDone()) {
			return;
		}

		state = 6;
		setAnim(14);
	}

	/**
	 * Hang state 8. Pressing up here climbs up when the tile above-front is open. Down or the
	 * action keys let go.
	 */
	private void updateHang() {
		setAnim(14);

		if ((GameScreen.keysPressed & 0x10004) == 0 && (GameScreen.keysPressed & 0x2001) == 0) {
			if ((GameScreen.keysPressed & 0x402) != 0) {
				int dx = (flags & 0x1000000) != 0 ? -8 : 2;
				int tile = GameScreen.getTileAt((worldX >> 8) + dx >> 3, (worldY >> 11) - 4);
				if (tile != -1 && !isSolid(tile)) {
					speedY = 0;
					setAnim(11);
					state = 9;
				}
			}

			return;
		}

		worldX -= 768;

		speedX = 0;
		speedY = 0;
		setAnim(23);
		state = 0;
		moveFlags &= -2;
	}

	/**
	 * Fall check state 12 while climbing down a ledge. Landing on frame 3 or at the end puts the
	 * player back in walk. With nothing under the player, they hang (state 6).
	 */
	private void updateClimbDown() {
		if (frameIndex == 3 && isSolid(GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 1))) {
			worldY -= 2048;
			state = 0;
			updateStand();
			return;
		}

		if (!isAnimDone()) {
			return;
		}

		int tile0 = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 1);
		int tile1 = GameScreen.getTileAt(worldX >> 11, worldY >> 11);

		if (isSolid(tile0) || isSolid(tile1)) {
			state = 0;
			updateStand();
		} else {
			setAnim(17);
			state = 6;
		}
	}

	/**
	 * Tests for a grabbable edge at this tile for the facing side. Tiles 12 (left) and 10 (right),
	 * plus 11, are ledge markers. Any blocking tile with open space beside it and above it also
	 * counts. When the edge is in the neighbouring column, the player is moved by a whole tile.
	 * Tiles 14 and 15 beside the edge disallow the grab.
	 */
	private boolean findGrabEdge(int tileX, int tileY) {
		int c = GameScreen.getTileAt(tileX, tileY);
		int l = GameScreen.getTileAt(tileX - 1, tileY);
		int r = GameScreen.getTileAt(tileX + 1, tileY);
		int u = GameScreen.getTileAt(tileX, tileY - 1);

		if ((flags & 0x1000000) != 0) {
			if (c == 12) {
				return true;
			}
			if (c == 11) {
				return true;
			}
			if (isBlocking(c) && !isBlocking(r) && !isBlocking(u)) {
				if (r == 14) {
					return false;
				}
				if (r == 15) {
					return false;
				}

				return true;
			}

			if (l == 12) {
				worldX -= 2048;
				return true;
			}
			if (l == 11) {
				worldX -= 2048;
				return true;
			}
			int ul = GameScreen.getTileAt(tileX - 1, tileY - 1);

			if (isBlocking(l) && !isBlocking(c) && !isBlocking(ul)) {
				if (c == 14) {
					return false;
				}
				if (c == 15) {
					return false;
				}

				worldX -= 2048;
				return true;
			}
		} else {
			if (c == 10) {
				return true;
			}
			if (c == 11) {
				return true;
			}
			if (isBlocking(c) && !isBlocking(l) && !isBlocking(u)) {
				if (l == 14) {
					return false;
				}
				if (l == 15) {
					return false;
				}

				return true;
			}
			if (r == 10) {
				worldX += 2048;
				return true;
			}
			if (r == 11) {
				worldX += 2048;
				return true;
			}
			int ur = GameScreen.getTileAt(tileX + 1, tileY - 1);

			if (isBlocking(r) && !isBlocking(c) && !isBlocking(ur)) {
				if (c == 14) {
					return false;
				}
				if (c == 15) {
					return false;
				}

				worldX += 2048;
				return true;
			}
		}

		return false;
	}

	/**
	 * Movement and gravity for states that touch the ground. Returns false while the player is
	 * standing supported. Returns true when airborne or the state was taken over, and the caller
	 * then skips its own logic. params[3] holds the height the fall started from, used for fall
	 * damage.
	 */
	private boolean applyGravity() {
		if ((moveFlags & 8) != 0) {
			params[3] = worldY;
			return false;
		}

		if ((moveFlags & 16) == 0) {
			// The first check adds the horizontal step and looks for ground 1 px below the feet.
			// With none, falling starts (moveFlags bit 16).
			worldX += speedX;

			pushOutOfGround();
			params[3] = worldY;

			int leftTile = ((worldX >> 8) - 1) >> 3;
			int centerTile = worldX >> 11;
			int footY = (worldY >> 8) + 1 >> 3;

			int leftCheck = GameScreen.getTileAt(leftTile, footY);
			int centerCheck = GameScreen.getTileAt(centerTile, footY);

			if (isSolid(leftCheck) || isSolid(centerCheck)) {
				return false;
			}

			moveFlags |= 16;
			moveFlags &= -3;
			setAnim(23);
			return true;
		}

		speedY += 768;
		// Falling speed grows by 3 px per tick each tick, capped at 15 px a tick.
		if (speedY > 3840) {
			speedY = 3840;
		}

		worldY += speedY;

		// At high speed the feet can skip into a tile, so the tile 8 px above is checked and the
		// player is lifted 7 px.
		if (speedY > 2048) {
			int footTileX0 = ((worldX >> 8) - 1) >> 3;
			int footTileX1 = worldX >> 11;
			int headTileY = ((worldY >> 8) - 8) >> 3;

			int footTile0 = GameScreen.getTileAt(footTileX0, headTileY);
			int footTile1 = GameScreen.getTileAt(footTileX1, headTileY);

			if (isSolid(footTile0) || isSolid(footTile1)) {
				worldY -= 1792;
			}
		}

		int fallDist = pushOutOfGround();
		if (fallDist > 0) {
			speedY = 0;

			if ((moveFlags & 16) != 0) {
				moveFlags &= -17;
				flags &= -134217729;

				// Fall height in tiles: more than 11 is fatal, 8 to 11 hurts, 2 to 7 only plays
				// the landing. A start height of -1 always lands softly.
				fallDist = worldY - params[3] >> 11;

				if (params[3] == -1) {
					setAnim(13);
					state = 11;
				} else if (fallDist > 11) {
					timer = 0;
					setAnim(27);
					state = 17;
					GameScreen.playSound(3);
				} else if (fallDist > 7) {
					if (applyDamage(1)) {
						setAnim(13);
						state = 11;
					}
				} else if (fallDist > 1) {
					setAnim(13);
					state = 11;
				}

				return true;
			}
		}

		// Air drift stops against blocking tiles 7 px ahead. Below floorRow the drift stops.
		if (speedX != 0 && (worldY >> 8) < GameScreen.floorRow << 4) {
			worldX += speedX;

			int offset = (flags & 0x1000000) != 0 ? -7 : 7;
			int step = speedX > 0 ? -256 : 256;

			boolean blocked = true;
			int tileY = worldY >> 11;

			// Steps back 1 px at a time until the lead point leaves the blocking tile.
			while (blocked) {
				int tileX = worldX + (offset << 8) >> 11;
				int tile = GameScreen.getTileAt(tileX, tileY);
				blocked = isBlocking(tile);

				if (blocked) {
					worldX += step;
					speedX = 0;
				}
			}
		}

		// Early in a short fall (under 40 px), the player tries to grab a ledge one or two rows
		// up. The position is snapped to the tile grid for the test and put back when no ledge is
		// found.
		if (worldY - params[3] < 10240 && frameIndex < 4 && timer > 0 && animId != 28) {
			int oldX = worldX;
			int oldY = worldY;

			worldX &= -2048;
			worldY &= -2048;
			worldY -= 256;

			boolean edgeTwoUp = findGrabEdge(worldX >> 11, (worldY >> 11) - 2);
			boolean edgeOneUp = findGrabEdge(worldX >> 11, (worldY >> 11) - 1);

			if (edgeTwoUp || edgeOneUp) {
				if (!edgeOneUp) {
					worldY -= 2048;
				}

				int leftHead = GameScreen.getTileAt((worldX >> 11) - 1, (worldY >> 11) - 1);
				int centerHead = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 1);
				int rightHead = GameScreen.getTileAt((worldX >> 11) + 1, (worldY >> 11) - 1);

				if (isBlocking(leftHead) || isBlocking(centerHead) || isBlocking(rightHead)) {
					setAnim(14);
					state = 6;
				} else {
					setAnim(32);
					state = 7;
				}

				worldX += (flags & 0x1000000) != 0 ? 3328 : -256;
				worldY += 4096;
				params[3] = worldY;
			} else {
				worldX = oldX;
				worldY = oldY;
			}
		}

		// A fall of 16 px or more lands on and stuns any enemy below.
		if (worldY - params[3] >= 4096) {
			stunEnemyBelow();
		}

		return true;
	}

	/**
	 * Run on a quick second press. A lastPressDir of at least 2 in either direction starts a run
	 * (state 2), unless the two tiles in that direction block.
	 */
	private boolean tryRun() {
		if (GameScreen.lastPressDir >= -1 && GameScreen.lastPressDir <= 1) {
			return false;
		}

		if (GameScreen.lastPressDir < 0) {
			int front0 = GameScreen.getTileAt((worldX >> 11) - 1, (worldY >> 11) - 1);
			int front1 = GameScreen.getTileAt((worldX >> 11) - 1, (worldY >> 11) - 2);

			if (isBlocking(front0) || isBlocking(front1)) {
				return false;
			}

			speedX = -1024;
			flags |= 0x1000000;
		} else {
			int front0 = GameScreen.getTileAt((worldX >> 11) + 1, (worldY >> 11) - 1);
			int front1 = GameScreen.getTileAt((worldX >> 11) + 1, (worldY >> 11) - 2);

			if (isBlocking(front0) || isBlocking(front1)) {
				return false;
			}

			speedX = 1024;
			flags &= -16777217;
		}

		GameScreen.lastPressDir = 0;
		state = 2;
		updateClimb();
		return true;
	}

	/**
	 * Player standing state 0. Order matters: gravity first, then death, then snapping to the
	 * column, then the weapon keys, then the jump, climb and crouch keys, then grabbing a hostage
	 * and firing, then turning and walking.
	 */
	private void updateStand() {
		// params[9] is set by type 11 when the player is dead on it. It stops gravity from pulling
		// the player off while it carries them.
		if (params[9] == 0 && (moveFlags & 4) == 0 && applyGravity()) {
			return;
		}

		if (timer <= 0) {
			setAnim(27);
			state = 17;
			GameScreen.playSound(3);
			return;
		}

		speedX = 0;

		if ((moveFlags & 4) == 0) {
			// Standing players always sit at the centre of their tile column (half a tile = 1024).
			worldX &= -2048;
			worldX += 1024;

			int tile = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 2);
			if (tile == -1 || isSolid(tile)) {
				moveFlags |= 1;
			}
		}

		if (GameScreen.freeCam) {
			if ((moveFlags & 2) == 0) {
				if ((moveFlags & 1) != 0) {
					setAnim(5);
				} else if ((moveFlags & 4) != 0) {
					setAnim(22);
				} else {
					setAnim(0);
				}
			} else {
				if ((moveFlags & 1) != 0) {
					setAnim(9);
				} else {
					setAnim(7);
				}
				// A crouched or raised aim pose is held on the animation's last frame.
				frameIndex = sheet.animTable[animId * 2] - 1;
			}
			return;
		}

		// Weapon switch. params[5] is a bitmask of owned extras (2 and 4). It cycles 1 → 2 → 4 → 1
		// through the owned ones and skips 4 while a tile overhead blocks it. Changing weapon
		// lowers the raised aim.
		if ((GameScreen.newKeys & 0x28000) != 0) {
			int oldWeapon = this.params[4];

			switch (this.params[4]) {
			case 1:
				if ((this.params[5] & 2) != 0) {
					this.params[4] = 2;
				} else if ((this.params[5] & 4) != 0) {
					int tile = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 2);
					if (tile == -1 || isSolid(tile)) {
						break;
					}
					this.params[4] = 4;
				}
				break;
			case 2:
				this.params[4] = 1;
				if ((this.params[5] & 4) != 0) {
					int tile = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 2);
					if (tile == -1 || isSolid(tile)) {
						break;
					}
					this.params[4] = 4;
				}
				break;
			case 4:
				this.params[4] = 1;
				break;
			}

			if (oldWeapon != this.params[4]) {
				this.moveFlags &= -3;
			}
		}

		if (GameScreen.rifleAiming) {
			return;
		}

		if ((moveFlags & 1) != 0) {
			GameScreen.cameraOffsetZ = 2048;

			// Standing up from a crouch needs an open tile above the head.
			if ((GameScreen.keysPressed & 0x402) != 0) {
				int tile = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 2);
				if (tile != -1 && !isSolid(tile)) {
					moveFlags &= -4;
					setAnim(18);
					return;
				}
				moveFlags &= -3;
			} else if ((GameScreen.keysDown & 0x10004) != 0) {
				// Tile 15 below is a ladder down. Otherwise the player tries to climb down the
				// edge on the facing side, then on the other side, and keeps the old facing when
				// neither works.
				int footTile = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) + 1);
				if (footTile == 15) {
					setAnim(31);
					moveFlags &= -4;
					state = 15;
					return;
				}

				boolean canClimbDown = findGrabEdge(worldX >> 11, (worldY >> 11) + 1);

				if (!canClimbDown) {
					flags ^= 0x1000000;
					canClimbDown = findGrabEdge(worldX >> 11, (worldY >> 11) + 1);
					if (!canClimbDown) {
						flags ^= 0x1000000;
					}
				}

				if (canClimbDown) {
					worldX &= -2048;
					worldX += (flags & 0x1000000) != 0 ? 3584 : -256;
					worldY += 8192;

					setAnim(16);
					moveFlags &= -4;
					state = 12;
					return;
				}
			}
		} else {
			GameScreen.cameraOffsetZ = 0;

			if ((GameScreen.keysDown & 0x402) != 0) {
				if ((moveFlags & 4) != 0) {
					int tile = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 4);
					// While hanging, climbing up needs an empty (0) tile four rows up.
					if (tile != 0) {
						return;
					}
					moveFlags &= -5;
					setAnim(11);
					state = 9;
					return;
				}

				if (GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 1) == 10) {
					flags &= -16777217;
				}

				int leftTile = GameScreen.getTileAt((worldX >> 11) - 1, worldY >> 11);
				int centerTile = GameScreen.getTileAt(worldX >> 11, worldY >> 11);
				int rightTile = GameScreen.getTileAt((worldX >> 11) + 1, worldY >> 11);

				if (centerTile == 14) {
					setAnim(29);
					flags |= 0x8000000;
					state = 14;
				} else if (centerTile == 6) {
					if (leftTile == 6) {
						worldX -= 1024;
					} else if (rightTile == 6) {
						worldX += 1024;
					}
					state = 13;
				} else {
					boolean edgeOneUp = findGrabEdge(worldX >> 11, (worldY >> 11) - 1);
					boolean edgeThreeUp = findGrabEdge(worldX >> 11, (worldY >> 11) - 3);

					if (edgeOneUp || edgeThreeUp) {
						GameScreen.cameraOffsetZ = -2048;

						int tile = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 3);
						if (tile != 11 && tile != 10 && tile != 12) {
							worldX &= -2048;
							worldX += (flags & 0x1000000) != 0 ? 3584 : -256;
						}

						if (edgeThreeUp) {
							setAnim(10);
							state = 6;
						} else {
							setAnim(24);
							state = 9;
							worldY += 4096;
						}
					} else {
						GameScreen.cameraOffsetZ = -2048;
						setAnim(1);
						state = 11;

						// Jump: a jump blocked in front becomes a standing hop (state 11).
						// Otherwise it becomes a running leap (state 10), started from frame 1
						// when the timer params[1] is set.
						if ((flags & 0x1000000) != 0) {
							if (isBlocking(leftTile)) {
								return;
							}
							if (isBlocking(GameScreen.getTileAt((worldX >> 11) - 1, (worldY >> 11) - 1))) {
								return;
							}
							if (isBlocking(GameScreen.getTileAt((worldX >> 11) - 1, (worldY >> 11) - 2))) {
								return;
							}
						} else {
							if (isBlocking(rightTile)) {
								return;
							}
							if (isBlocking(GameScreen.getTileAt((worldX >> 11) + 1, (worldY >> 11) - 1))) {
								return;
							}
							if (isBlocking(GameScreen.getTileAt((worldX >> 11) + 1, (worldY >> 11) - 2))) {
								return;
							}
						}

						moveFlags |= 16;
						moveFlags &= -3;
						setAnim(12);
						if (this.params[1] != 0) {
							frameIndex = 1;
						}
						state = 10;
					}
				}
				return;
			}

			if ((GameScreen.keysPressed & 0x10004) != 0) {
				if ((moveFlags & 4) != 0) {
					worldX -= 768;

					speedX = 0;
					speedY = 0;
					setAnim(23);
					moveFlags &= -2;
					moveFlags &= -5;
				} else {
					setAnim(18);
					moveFlags |= 1;
					moveFlags &= -3;
				}
				return;
			}
		}

		if ((GameScreen.keysPressed & 0x2001) != 0) {
			if ((moveFlags & 4) != 0) {
				moveFlags &= -5;
				return;
			}

			// Grab: an enemy that is alive, not stunned, within 4 px in height and 6 px behind to
			// 12 px in front is taken hostage. The player and the hostage are placed 6 or 8 px
			// apart, and both enter the grab pair states 25 and 21.
			for (int idx = 0; idx < GameScreen.actorCount; idx++) {
				Actor a = GameScreen.actors[idx];
				if ((a.type & 0x40000) == 0 || a.state == 21 || a.timer <= 0) {
					continue;
				}
				if (a.worldY < worldY - 1024) {
					continue;
				}
				if (a.worldY > worldY + 1024) {
					continue;
				}

				int offsetX = 1;
				if ((flags & 0x1000000) != 0) {
					if (a.worldX > worldX + 1536) {
						continue;
					}
					if (a.worldX < worldX - 3072) {
						continue;
					}
					if (a.worldX < worldX - 2560) {
						offsetX = 0;
					}
				} else {
					if (a.worldX < worldX - 1536) {
						continue;
					}
					if (a.worldX > worldX + 3072) {
						continue;
					}
					if (a.worldX > worldX + 2560) {
						offsetX = 0;
					}
				}

				if (worldX < a.worldX) {
					flags &= -16777217;
					a.worldX = worldX + (offsetX != 0 ? 1536 : 2048);
					a.flags &= -16777217;
				} else {
					flags |= 0x1000000;
					a.worldX = worldX - (offsetX != 0 ? 1536 : 2048);
					a.flags |= 0x1000000;
				}

				setAnim(offsetX != 0 ? 35 : 36);

				flags &= -134217729;
				state = 25;

				a.setAnim(10);
				a.flags &= -134217729;
				a.state = 21;
				a.showIcon(1);

				this.partner = a;
				this.target = null;
				return;
			}

			if (animId == 26) {
				state = 11;
				return;
			}

			// Weapon 2 throws a grenade: it uses params[7] charges and needs no grenade to be
			// live. It starts the 30-tick grenade fuse. With no charges it shows text 9.
			if (params[4] == 2) {
				if (params[7] > 0) {
					if (GameScreen.grenadeFuse <= 0 && !GameScreen.grenadeThrown) {
						params[7]--;
						GameScreen.grenadeFuse = 30;

						setAnim((moveFlags & 1) != 0 ? 42 : 41);
						state = 11;
						return;
					}
				} else {
					GameScreen.pendingText = 9;
					GameScreen.pendingTextTime = 10;
				}
			} else if (this.params[4] == 1) {
				// Weapon 1 uses params[6] ammo. From the raised pose it fires at once. Holding the
				// key first raises it (state 3).
				if (params[6] > 0) {
					if ((moveFlags & 2) != 0) {
						state = 4;
						frameIndex = 0;
						frameTick = 0;
						updateShoot();
						return;
					}

					if ((GameScreen.keysDown & 8193) != 0) {
						state = 3;
						updateAim();
					}
				} else {
					GameScreen.pendingText = 9;
					GameScreen.pendingTextTime = 10;
				}
			}
		}

		// A run is only started while standing upright and not hanging.
		if ((moveFlags & 5) == 0 && tryRun()) {
			return;
		}

		// Left key: facing right turns the player around, facing left walks. Right key is the
		// mirror of this below.
		if ((GameScreen.keysPressed & 0x1008) != 0) {
			if ((flags & 0x1000000) == 0) {
				if ((moveFlags & 4) != 0) {
					setAnim(34);
					flags |= 0x1000000;
					state = 11;
				} else {
					setAnim((moveFlags & 1) != 0 ? 20 : 19);
					flags |= 0x1000000;
					state = 11;
				}
			} else {
				beginStep(true);
			}
			return;
		}

		if ((GameScreen.keysPressed & 0x4010) != 0) {
			if ((flags & 0x1000000) != 0) {
				if ((moveFlags & 4) != 0) {
					setAnim(34);
					flags &= -16777217;
					state = 11;
				} else {
					setAnim((moveFlags & 1) != 0 ? 20 : 19);
					flags &= -16777217;
					state = 11;
				}
			} else {
				beginStep(false);
			}
			return;
		}

		if ((moveFlags & 2) == 0) {
			if ((moveFlags & 1) != 0) {
				setAnim(5);
			} else if ((moveFlags & 4) != 0) {
				setAnim(22);
			} else {
				setAnim(0);
			}
		} else {
			if ((moveFlags & 1) != 0) {
				setAnim(9);
			} else {
				setAnim(7);
			}
			frameIndex = sheet.animTable[animId * 2] - 1;
		}
	}

	/**
	 * Starts a walk of one step to the left or the right. It checks the two tiles in front at
	 * body height first: crouched the feet and 8 px up, standing 8 px and 16 px up. A blocked
	 * front leaves the player in place.
	 */
	private void beginStep(boolean left) {
		int frontX = left ? (worldX >> 8) - 5 : (worldX >> 8) + 4;
		int frontY = worldY >> 8;

		if ((moveFlags & 1) != 0) {
			if (isBlocking(GameScreen.getTileAtPixel(frontX, frontY))
					|| isBlocking(GameScreen.getTileAtPixel(frontX, frontY - 8))) {
				setAnim(5);
				return;
			}
		} else {
			if (isBlocking(GameScreen.getTileAtPixel(frontX, frontY - 8))
					|| isBlocking(GameScreen.getTileAtPixel(frontX, frontY - 16))) {
				setAnim(0);
				return;
			}
		}

		moveFlags &= -3;

		if ((moveFlags & 1) != 0) {
			speedX = left ? -256 : 256;
			state = 2;
			updateClimb();
		} else if ((moveFlags & 4) != 0) {
			speedX = left ? -256 : 256;
			state = 2;
			updateClimb();
		} else {
			speedX = left ? -341 : 341;
			state = 1;
			updateWalk();
		}
	}

	/**
	 * Walk state 1. It moves with the saved speed, stops at walls and turns into a run when
	 * asked. On the step event (code 0) it stops unless the key for the facing way is still held.
	 */
	private void updateWalk() {
		int savedSpeedX = this.speedX;

		worldX += speedX;
		// speedX is zeroed around applyGravity so its gravity step does not move the player
		// sideways a second time.
		speedX = 0;

		if (applyGravity()) {
			state = 0;
			return;
		}

		speedX = savedSpeedX;
		int frontX = (worldX >> 8) + ((flags & 0x1000000) != 0 ? -5 : 4);
		int feetY = worldY >> 8;

		if ((moveFlags & 1) != 0) {
			if (isBlocking(GameScreen.getTileAtPixel(frontX, feetY))
					|| isBlocking(GameScreen.getTileAtPixel(frontX, feetY - 8))) {
				speedX = 0;
				setAnim(5);
				state = 0;
				return;
			}

		} else {
			if (tryRun()) {
				return;
			}

			feetY -= 8;
			if (isBlocking(GameScreen.getTileAtPixel(frontX, feetY))
					|| isBlocking(GameScreen.getTileAtPixel(frontX, feetY - 8))) {
				speedX = 0;
				setAnim(0);
				state = 0;
				return;
			}
		}

		setAnim(2);

		if (currentFrameCode() != 0) {
			return;
		}

		int mask = (flags & 0x1000000) != 0 ? 4104 : 16400;
		if ((GameScreen.keysPressed & mask) == 0) {
			speedX = 0;
			state = 0;
		}
	}

	/**
	 * Crawl, run or hang move state 2. While hanging it creeps along a row of ledge tiles and stops
	 * at the end. Otherwise it moves like updateWalk, crawling when crouched and running when not.
	 */
	private void updateClimb() {
		if ((moveFlags & 4) != 0) {
			int dir = speedX < 0 ? -1 : 1;
			int tileX = worldX >> 11;
			int tileY = worldY >> 11;

			boolean ledgeContinues = true;

			int tile = GameScreen.getTileAt(tileX + dir, tileY - 3);
			if (tile != 11 && tile != 10 && tile != 12) {
				ledgeContinues = false;
			}
			if (isBlocking(GameScreen.getTileAt(tileX + dir, tileY - 2))
					|| isBlocking(GameScreen.getTileAt(tileX + dir, tileY - 1))) {
				ledgeContinues = false;
			}

			if (ledgeContinues) {
				worldX += speedX;
				setAnim(21);
			} else {
				speedX = 0;
				setAnim(22);
				state = 0;
			}
		} else {
			int savedSpeed = this.speedX;

			worldX += speedX;

			speedX = 0;
			if (applyGravity()) {
				state = 0;
				return;
			}

			speedX = savedSpeed;

			int probeX = (worldX >> 8) + ((flags & 0x1000000) != 0 ? -5 : 4);
			int probeY = worldY >> 8;

			if ((moveFlags & 1) != 0) {
				if (isBlocking(GameScreen.getTileAtPixel(probeX, probeY))
						|| isBlocking(GameScreen.getTileAtPixel(probeX, probeY - 8))) {
					speedX = 0;
					setAnim(5);
					state = 0;
					return;
				}

				setAnim(4);
			} else {
				if (isBlocking(GameScreen.getTileAtPixel(probeX, probeY - 8))
						|| isBlocking(GameScreen.getTileAtPixel(probeX, probeY - 16))) {
					speedX = 0;
					setAnim(0);
					state = 0;
					return;
				}

				setAnim(3);
			}
		}

		if (currentFrameCode() == 255) {
			return;
		}

		if ((GameScreen.keysPressed & 0x5018) != 0) {
			return;
		}

		speedX = 0;
		state = 0;

		// Letting go with up held and no move flags starts a jump.
		if ((GameScreen.keysPressed & 0x402) != 0 && moveFlags == 0) {
			state = 10;
			setAnim(12);
			frameIndex = 1;
		}
	}

	/**
	 * Aim state 3. It sets the raised aim at frame 1 and moves to shooting when the animation
	 * ends.
	 */
	private void updateAim() {
		setAnim((moveFlags & 1) != 0 ? 8 : 6);
		if (frameIndex == 1) {
			moveFlags |= 2;
		}

		if (!isAnimDone()) {
			return;
		}

		state = 4;
	}

	/**
	 * Shoot state 4. One shot is fired on the first tick of the animation while ammo lasts. The
	 * muzzle is 8/10 px ahead and 10/17 px up for crouch and stand.
	 */
	private void updateShoot() {
		int dx;
		int dy;

		if ((moveFlags & 1) != 0) {
			setAnim(9);
			dx = 2048;
			dy = 2560;
		} else {
			setAnim(7);
			dx = 2560;
			dy = 4352;
		}

		if ((flags & 0x1000000) != 0) {
			dx = -dx;
		}

		if (frameIndex == 0 && frameTick == 0 && params[6] > 0) {
			params[6]--;
			// hurtsPlayer is false, so the player's shots never hit the player (-65536 is speedVal).
			new Actor(this, worldX + dx, worldY - dy, (flags & 0x1000000) != 0, false, -65536);
			GameScreen.stats[0]++;
		}

		if (!isAnimDone()) {
			return;
		}

		state = 0;
	}

	/**
	 * Leap state 10. It grabs a ladder (tile 14), tries to catch a ledge up to two rows above, and
	 * moves back out of walls, catching a ledge corner if that is where it hit. Event code 10 is
	 * the landing check and codes 0 to 3 change height during the leap.
	 */
	private void updateJump() {
		int tileX = worldX & -2048;
		tileX += 1024;

		int tile = GameScreen.getTileAt(tileX >> 11, worldY >> 11);

		if (tile == 14) {
			worldX = tileX;
			setAnim(29);
			state = 14;
			flags |= 0x8000000;
			moveFlags &= -17;
			return;
		}

		int r = GameScreen.getTileAt(tileX >> 11, (worldY >> 11) - 1);
		if (tile == 14 || r == 14) {
			worldX = tileX;
			setAnim(29);
			state = 14;
			flags |= 0x8000000;
			moveFlags &= -17;
			return;
		}

		if (currentFrameCode() != 255 && currentFrameCode() != 10) {
			this.worldX += speedX;

			int tmpX = this.worldX;
			int tmpY = this.worldY;

			this.worldX += (flags & 0x1000000) != 0 ? 0 : 768;
			this.worldX &= -2048;
			this.worldY &= -2048;
			this.worldY -= 256;

			// search the rows from the top for a ledge to grab
			int y;
			// Searches from two rows up down to the current row. y ends as -1 when no edge was
			// found.
			for (y = 2; y >= 0 && !findGrabEdge(this.worldX >> 11, (this.worldY >> 11) - y); y--) {
			}

			if (y >= 0) {
				speedX = 0;

				int dir = (flags & 0x1000000) != 0 ? 1 : -1;
				if (isBlocking(GameScreen.getTileAt((this.worldX >> 11) + dir, (this.worldY >> 11) - y + 2))
						&& frameIndex < 7) {
					setAnim(24);
					state = 9;
				} else if (!isBlocking(GameScreen.getTileAt(this.worldX >> 11, (this.worldY >> 11) - y + 1))) {
					if (y == 0) {
						setAnim(11);
						state = 9;
					} else {
						setAnim(32);
						state = 7;
					}
				} else if (y == 0) {
					setAnim(24);
					state = 9;
				} else {
					setAnim(14);
					state = 6;
				}

				if (y >= 0) {
					worldX = this.worldX & -2048;
					worldX += (flags & 0x1000000) != 0 ? 3328 : -256;
					// Moves down 24 px less 8 px per row, so it lines up with the edge found: y=2
					// gives +8 px.
					worldY += 6144 - (8 * y << 8);
					return;
				}
			} else {
				worldX = tmpX;
				worldY = tmpY;
			}
		}

		int frameLeftX = worldX >> 8;
		int frameLeftY = worldY >> 8;

		int fx = (flags & 0x1000000) != 0 ? -4 : 4;

		int t0 = GameScreen.getTileAtPixel(frameLeftX + fx, frameLeftY - 16);
		int t1 = GameScreen.getTileAtPixel(frameLeftX + fx, frameLeftY - 8);
		int t2;

		// Before reaching the start height, the foot point also blocks. After that, the head point
		// is used again.
		if (params[3] <= worldY) {
			t2 = t0;
		} else {
			t2 = GameScreen.getTileAtPixel(frameLeftX + fx, frameLeftY);
		}

		if (isBlocking(t0) || isBlocking(t1) || isBlocking(t2)) {
			if (this.speedX != 0) {
				int t01;
				// Steps back 1 px at a time until all three points are clear. t01 keeps the middle
				// tile of the last blocked step so a ledge corner can be spotted.
				while (true) {
					if (this.speedX > 0) {
						frameLeftX--;
					} else {
						frameLeftX++;
					}

					t01 = t1;
					t0 = GameScreen.getTileAtPixel(frameLeftX + fx, frameLeftY - 16);
					t1 = GameScreen.getTileAtPixel(frameLeftX + fx, frameLeftY - 8);

					if (params[3] <= worldY) {
						t2 = t0;
					} else {
						t2 = GameScreen.getTileAtPixel(frameLeftX + fx, frameLeftY);
					}

					if (!isBlocking(t0) && !isBlocking(t1) && !isBlocking(t2)) {
						break;
					}
				}

				worldX = frameLeftX << 8;

				int dir = (flags & 0x1000000) != 0 ? 1 : 0;

				int horizontalWall = dir != 0 ? 12 : 10;
				if (t01 == 11 || t01 == horizontalWall) {
					setAnim(11);
					state = 9;
					worldX = worldX & -2048;
					worldX += dir != 0 ? 1280 : 1792;
					worldY = worldY & -2048;
					worldY += 6144;
					speedX = 0;
					return;
				}
			}

			worldX = worldX & -2048;
			worldX += 1024;
			speedX = 0;
			state = 0;
			updateStand();
			return;
		}

		// Landing event. With no ground 1 px below, the player starts falling with a quarter of
		// the speed. Otherwise the player is lifted out of the floor.
		if (currentFrameCode() == 10) {
			int probeX = worldX >> 11;
			int probeY0 = ((worldY >> 8) + 1) >> 3;

			if (!isSolid(GameScreen.getTileAt(probeX, probeY0))) {
				speedX /= 4;
				worldY += 1280;
				GameScreen.cameraOffsetZ = 2048;

				setAnim(23);
				state = 0;
				return;
			}

			int val = GameScreen.getTileAt(probeX, worldY >> 11);

			while (isSolid(val)) {
				worldY -= 256;
				val = GameScreen.getTileAt(probeX, worldY >> 11);
			}

			speedX = 0;
			return;

		}

		if (currentFrameCode() != 255) {
			speedX = (flags & 0x1000000) != 0 ? -1536 : 1536;

			if (this.frameIndex >= 8) {
				speedX /= 2;
			}

			tile = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 3);
			if (tile == 11) {
				worldY += 4096;
				moveFlags |= 4;
				moveFlags &= -3;
				moveFlags &= -2;
				state = 0;
				return;
			}

			int fc = currentFrameCode();

			// Frame codes shape the leap: 0 rises 3 px, 1 rises 2 px, 3 falls 3 px and 2 falls 2
			// px. A landing during a fall ends the leap. The fall-through from 3 into 2 is on
			// purpose.
			switch (fc) {
			case 0:
				worldY -= 256;
				worldY -= 512;
				break;
			case 1:
				worldY -= 512;
				break;
			case 3:
				worldY += 256;
			case 2: {
				worldY += 512;

				int probeX = worldX >> 11;
				int val = GameScreen.getTileAt(probeX, worldY >> 11);

				if (isSolid(val)) {
					while (isSolid(val)) {
						worldY -= 256;
						val = GameScreen.getTileAt(probeX, worldY >> 11);
					}
					speedX = 0;
					state = 11;
					return;
				}
				break;
			}
			}

		}

		if (isAnimDone()) {
			state = 0;
		}
	}

	/**
	 * Ladder state 14. Up and down climb 2 px and step the animation. Reaching a tile 15 top or
	 * solid ground leaves the ladder. Left and right either turn around or step off when the 3
	 * tiles beside are clear.
	 */
	private void updateLadder() {
		speedX = 0;
		speedY = 0;

		if ((GameScreen.keysPressed & 0x402) != 0) {
			if (GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 2) == 15) {
				int tile = GameScreen.getTileAt(worldX >> 11, (worldY >> 11) - 3);
				if (tile == -1 || isSolid(tile)) {
					return;
				}

				if ((flags & 0x1000000) == 0) {
					worldX -= 512;
				}
				worldY -= 5120;

				setAnim(30);
				flags &= -134217729;
				state = 11;
			}

			frameIndex++;
			if (frameIndex >= sheet.animTable[animId * 2]) {
				frameIndex = 0;
			}
			worldY -= 512;
		} else if ((GameScreen.keysPressed & 0x10004) != 0) {
			if (isSolid(GameScreen.getTileAt(worldX >> 11, worldY >> 11))) {
				if ((flags & 0x1000000) == 0) {
					worldX -= 512;
				}
				flags &= -134217729;
				state = 0;
			}

			frameIndex--;
			if (frameIndex < 0) {
				frameIndex = sheet.animTable[animId * 2] - 1;
			}
			worldY += 512;
		} else if ((GameScreen.keysDown & 0x1008) != 0) {
			if ((flags & 0x1000000) != 0) {
				int col = (worldX >> 11) - 1;
				int row = (worldY - 512) >> 11;

				for (int i = 2; i >= 0; i--) {
					if (isBlocking(GameScreen.getTileAt(col, row - i))) {
						return;
					}
				}

				worldX -= 1536;
				speedX = -512;
				flags &= -134217729;
				state = 0;
			} else {
				flags |= 0x1000000;
			}
		} else if ((GameScreen.keysDown & 0x4010) != 0) {
			if ((flags & 0x1000000) == 0) {
				int col = (worldX >> 11) + 1;
				int row = (worldY - 512) >> 11;

				for (int i = 2; i >= 0; i--) {
					if (isBlocking(GameScreen.getTileAt(col, row - i))) {
						return;
					}
				}

				worldX += 1536;
				speedX = 512;
				flags &= -134217729;
				state = 0;
			} else {
				flags &= -16777217;
			}
		} else if ((GameScreen.keysPressed & 0x2001) != 0) {
			flags &= -134217729;
			state = 0;
		}
	}

	/**
	 * Grab state 25 with a hostage in partner. It picks the nearest visible armed actor within 88
	 * px that has a clear line, and faces it. The hostage is kept 6 px in front. Walking drags the
	 * hostage, pushing a hostage over a drop throws it (state 26), and the action key stuns it and
	 * lets go.
	 */
	private void updateGrab() {
		// The target is dropped once it is out of view, or once it is an enemy that is stunned,
		// thrown or down.
		if (target != null && (!target.hasFlag(4) || (target.type & 0x40000) != 0 && (target.state == 21 || target.state == 26 || target.state == 30))) {
			target = null;
		}

		if (target == null) {
			int minDist = 22528;

			for (int idx = 0; idx < GameScreen.actorCount; idx++) {
				Actor a = GameScreen.actors[idx];
				if ((a.type & 0x10000) == 0 || !a.hasFlag(4) || ((a.type & 0x40000) != 0 && (a.state == 23 || a.state == 21 || a.state == 26 || a.state == 30))) {
					continue;
				}

				if (a.worldX > worldX) {
					if (hasClearLine(a.worldX, a.worldY - 4096, true) || hasClearLine(a.worldX, a.worldY - 2048, true)) {
						if (a.worldX - worldX < minDist) {
							minDist = a.worldX - worldX;
							target = a;
						}
					}
				} else {
					if (hasClearLine(a.worldX, a.worldY - 4096, false) || hasClearLine(a.worldX, a.worldY - 2048, false)) {
						if (worldX - a.worldX < minDist) {
							minDist = worldX - a.worldX;
							target = a;
						}
					}
				}
			}

			if (target != null) {
				partner.showIcon(6);
			}
		}

		if (target != null) {
			if (target.worldX > worldX) {
				if ((flags & 0x1000000) != 0) {
					flags &= -16777217;
					worldX -= 1536;
				}
			} else {
				if ((flags & 0x1000000) == 0) {
					flags |= 0x1000000;
					worldX += 1536;
				}
			}
		}

		if ((flags & 0x1000000) != 0) {
			partner.flags |= 0x1000000;
			partner.worldX = worldX - 1536;
		} else {
			partner.flags &= -16777217;
			partner.worldX = worldX + 1536;
		}

		if ((animId == 35 || animId == 36) && !isAnimDone()) {
			return;
		}

		if ((GameScreen.keysPressed & 0x1008) != 0) {
			if (target == null && (flags & 0x1000000) == 0) {
				flags |= 0x1000000;
				partner.flags |= 0x1000000;

				worldX += 1536;
				partner.worldX -= 1536;
			} else {
				// The probe looks 4 to 12 px ahead depending on facing. Open space with no floor
				// below ends the grab by throwing the hostage, but only while the key is still
				// held.
				int wallOff = (flags & 0x1000000) == 0 ? -4 : -12;

				int t0 = GameScreen.getTileAtPixel((worldX >> 8) + wallOff, (worldY >> 8) - 16);
				int t1 = GameScreen.getTileAtPixel((worldX >> 8) + wallOff, (worldY >> 8) - 8);

				if (isBlocking(t0) || isBlocking(t1)) {
					setAnim(37);
					partner.setAnim(11);
				} else {
					int ft = GameScreen.getTileAtPixel((worldX >> 8) + wallOff, (worldY >> 8) + 8);

					if (!isSolid(ft)) {
						if ((GameScreen.keysDown & 0x1008) == 0 || (flags & 0x1000000) == 0) {
							setAnim(37);
							partner.setAnim(11);
						} else {
							// The walk key is cleared from every input mask so the throw does not
							// also turn into a step on the next tick.
							GameScreen.keysReleased &= -4105;
							GameScreen.keysPressed &= -4105;
							GameScreen.keysDown &= -4105;

							partner.speedX = -768;
							partner.speedY = -256;
							partner.state = 26;

							partner = null;
							state = 0;
						}
					} else {
						setAnim((flags & 0x1000000) != 0 ? 38 : 39);
						partner.setAnim(12);
						worldX -= 256;
						partner.worldX -= 256;
					}
				}
			}
		} else if ((GameScreen.keysPressed & 0x4010) != 0) {
			if (target == null && (flags & 0x1000000) != 0) {
				flags &= -16777217;
				partner.flags &= -16777217;

				worldX -= 1536;
				partner.worldX += 1536;
			} else {
				int wallOff = (flags & 0x1000000) != 0 ? 4 : 8;

				int t0 = GameScreen.getTileAtPixel((worldX >> 8) + wallOff, (worldY >> 8) - 16);
				int t1 = GameScreen.getTileAtPixel((worldX >> 8) + wallOff, (worldY >> 8) - 8);

				if (isBlocking(t0) || isBlocking(t1)) {
					setAnim(37);
					partner.setAnim(11);
				} else {
					int ft = GameScreen.getTileAtPixel((worldX >> 8) + wallOff, (worldY >> 8) + 8);
					if (!isSolid(ft)) {
						if ((GameScreen.keysDown & 0x4010) == 0 || (flags & 0x1000000) != 0) {
							setAnim(37);
							partner.setAnim(11);
						} else {
							GameScreen.keysReleased &= -16401;
							GameScreen.keysPressed &= -16401;
							GameScreen.keysDown &= -16401;

							partner.speedX = 768;
							partner.speedY = -256;
							partner.state = 26;

							partner = null;
							state = 0;
						}
					} else {
						setAnim((flags & 0x1000000) == 0 ? 38 : 39);
						partner.setAnim(12);
						worldX += 256;
						partner.worldX += 256;
					}
				}
			}
		} else {
			setAnim(37);
			partner.setAnim(11);

			if ((GameScreen.keysDown & 0x2001) != 0) {
				partner.setAnim(13);
				partner.showIcon(3);
				partner.params[4] = 120;

				partner = null;
				target = null;

				setAnim(40);
				state = 11;
				GameScreen.playSound(5);

				GameScreen.stats[2]++;
			}
		}
	}

	/**
	 * Called while a type 11 platform carries the player. It stops the fall, marks the landing
	 * pause, and applies fall damage from params[3] as in applyGravity. Returns the fall
	 * height in tiles, or 0 when the player was not falling.
	 */
	private int landOnLift() {
		speedY = 0;

		moveFlags |= 8;

		if ((moveFlags & 16) != 0) {
			moveFlags &= -17;

			int fallDist = worldY - params[3] >> 11;

			if (fallDist > 11) {
				timer = 0;
				setAnim(27);
				state = 17;
				GameScreen.playSound(3);
			} else {
				if (fallDist > 7) {
					if (applyDamage(1)) {
						setAnim(13);
						state = 11;
					}
				}
			}

			return fallDist;
		}

		return 0;

	}

	/**
	 * Death state 17. params[2] > 0 counts ticks of being knocked back, with gravity and wall
	 * pushes. A landing or falling off the map sets -1 and plays the end animation. When that
	 * finishes, the death is counted and GameScreen is told.
	 */
	private void updateDeath() {
		if (params[2] > 0) {
			params[2]--;
			worldX += speedX;
			worldY += speedY;

			speedY += 512;
			if (speedY > 2048) {
				speedY = 2048;
			}

			int contact = resolveWallContact();
			if ((contact & 8) != 0 || (worldY >> 12) - 3 > GameScreen.floorRow) {
				params[2] = -1;
				setAnim(27);
			}

			return;
		}

		if (params[2] < 0) {
			flags &= -134217729;
			if (!isAnimDone()) {
				return;
			}
		}

		GameScreen.stats[4]++;
		GameScreen.loadLevel();
		speedX = 0;
		speedY = 0;
	}

	/**
	 * Enemy update for the 0x70000 types. 18 patrol, 19 search, 20 shoot, 21 held or stunned, 22
	 * alert, 23 idle, 26 thrown, 27 hit, 30 down.
	 */
	private void updateEnemy() {
		switch (state) {
		case 11:
			if (!isAnimDone()) {
				return;
			}

			state = 18;
			break;
		case 18:
			updatePatrol();
			break;
		case 19:
			setAnim(4);

			if (canHitPlayerAt(worldY - 4096) || canHitPlayerAt(worldY - 2048)) {
				params[5]++;
			}

			if (type == 458755) {
				flags ^= 0x1000000;
				if (canHitPlayerAt(worldY - 4096) || canHitPlayerAt(worldY - 2048)) {
					params[5]++;
				}
				flags ^= 0x1000000;
			}

			// Six sightings make the enemy attack. When the player is not holding a hostage, the
			// low bit of the clock gives it an even chance to call an alert instead.
			if (params[5] >= 6) {
				if (GameScreen.player.state != 25) {
					long ms = System.currentTimeMillis();
					if ((ms & 1L) != 0L) {
						state = 22;
						break;
					}
				}

				GameScreen.playSound(12);
				showIcon(1);
				startAttack();
				break;
			}

			if (isAnimDone()) {
				GameScreen.playSound(9);
				showIcon(2);
				state = 18;
			}
			break;
		case 20:
			updateEnemyFire();
			break;
		case 21:
			flags |= 0x20000000;

			// Held-hostage animations 10 to 12 skip the stun countdown, so a held enemy never
			// wakes.
			if (animId == 10 || animId == 11 || animId == 12) {
				return;
			}

			if (animId != 13 && animId != 7) {
				return;
			}

			if (partner == null || partner.isAnimDone()) {
				showIcon(isAnimDone() ? -4 : 3);
			}

			// params[4] is the stun countdown in ticks (120 from a stun). drawLayer 1 is used while
			// stunned and 2 when it wears off.
			if (params[4] > 0) {
				drawLayer = 1;
				params[4]--;
				return;
			}

			drawLayer = 2;
			flags &= ~0x28000000;

			setAnim(15);
			state = 11;

			if (partner != null) {
				GameScreen.removeActor(partner);
				partner = null;
			}
			break;
		case 22:
			if (frameIndex == 0) {
				showIcon(5);
			}

			if (!isAnimDone()) {
				return;
			}

			if (GameScreen.player.state != 25 && type != 458755) {
				raiseAlarm();
			}

			state = 18;
			params[6] = (flags & 0x1000000) != 0 ? 3 : 1;
			break;
		case 23:
			setAnim(9);
			if (alarm > 0) {
				state = 18;
				break;
			}

			if (partner != null && !partner.isAnimDone()) {
				return;
			}

			showIcon(4);
			break;
		case 26:
			setAnim(14);

			worldX += speedX;

			speedX = speedX * 3 / 4;

			worldY += speedY;

			speedY += 512;
			if (speedY > 2048) {
				speedY = 2048;
			}

			int contact = resolveWallContact();
			if ((contact & 8) != 0) {
				GameScreen.playSound(8);
				// A thrown enemy that lands no lower than its spawn height and is still alive gets
				// up and attacks. Otherwise the throw kills it.
				if (worldY <= params[7] && timer > 0) {
					worldY = params[7];
					startAttack();
				} else {
					GameScreen.stats[1]++;
					knockDown();
				}
			} else if ((screenFlags & 1) != 0) {
				flags &= -16777217;
			} else if ((screenFlags & 2) != 0) {
				flags |= 0x1000000;
			}

			// A thrown enemy that lands on another enemy stuns it and dies itself, and the hit is
			// counted once.
			if (!stunEnemyBelow() || timer <= 0) {
				return;
			}

			timer = 0;
			GameScreen.playSound(8);
			break;
		case 27:
			if (!isAnimDone()) {
				return;
			}

			flags &= -536870913;

			// The hit pose ends by attacking at once when bit 4 of the clock is set. Otherwise it
			// depends on the alarm.
			long ms = System.currentTimeMillis();
			if ((ms & 16L) != 0L) {
				startAttack();
			} else if (alarm == 0) {
				state = 22;
			} else {
				if (GameScreen.player.state != 25 && type != 458755) {
					raiseAlarm();
				}
				startAttack();
			}
			break;
		case 30:
			if (!isAnimDone()) {
				return;
			}

			flags &= -536870913;
			break;
		}

	}

	/**
	 * Patrols between params[0] and params[1] (pixels). Phases 0 and 2 wait at each end (params[3]
	 * and params[2] ticks, halved during an alarm) and turn. Phases 1 and 3 walk 1 px a tick. The
	 * player within 24 px in height and 64 px across is checked for sightings.
	 */
	private void updatePatrol() {
		int wait;
		switch (params[6]) {
		case 0:
			setAnim(3);
			params[5]++;
			// wait counts up from -limit. Below 0 the enemy faces back, for 2 ticks it shows the
			// look animation, for 2 more it faces forward, then it walks.
			wait = params[5] - (alarm == 0 ? params[3] : params[3] / 2);

			if (wait < 0) {
				flags |= 0x1000000;
				break;
			}

			if (wait < 2) {
				setAnim(9);
				break;
			}

			if (wait < 4) {
				flags &= -16777217;
				break;
			}

			params[6] = 1;
			break;
		case 1:
			params[5] = 0;
			if (worldX >= params[1] << 8) {
				params[6] = 2;
				break;
			}

			setAnim(0);
			flags &= -16777217;
			worldX += 256;
			break;
		case 2:
			setAnim(3);
			params[5]++;
			wait = params[5] - (alarm == 0 ? params[2] : params[2] / 2);
			if (wait < 0) {
				flags &= -16777217;
				break;
			}

			if (wait < 2) {
				setAnim(9);
				break;
			}

			if (wait < 4) {
				flags |= 0x1000000;
				break;
			}

			params[6] = 3;
			break;
		case 3:
			params[5] = 0;
			if (worldX <= params[0] << 8) {
				params[6] = 0;
				break;
			}

			setAnim(0);
			flags |= 0x1000000;
			worldX -= 256;
			break;
		}

		if (!(GameScreen.player.worldY < worldY - 6144 || GameScreen.player.worldY > worldY + 6144
				|| GameScreen.player.worldX < worldX - 16384 || GameScreen.player.worldX > worldX + 16384)) {
			// Type 458755 also spots a visible player on its exact height up to 24 px behind it.
			if (type == 458755 && GameScreen.player.state != 13 && GameScreen.player.worldY == worldY) {
				if ((flags & 0x1000000) != 0 && GameScreen.player.worldX > worldX
						&& GameScreen.player.worldX < worldX + 6144
						|| (flags & 0x1000000) == 0 && GameScreen.player.worldX < worldX
								&& GameScreen.player.worldX > worldX - 6144) {
					GameScreen.playSound(10);
					showIcon(0);
					params[5] = 0;
					state = 19;
				}
			}

			if (canHitPlayerAt(worldY - 4096) || canHitPlayerAt(worldY - 2048)) {
				if (alarm != 0 || type == 458755) {
					GameScreen.playSound(12);
					showIcon(1);
					startAttack();
				} else {
					GameScreen.playSound(10);
					showIcon(0);
					params[5] = 0;
					state = 19;
				}
			}
		}
	}

	/**
	 * Guard turret (type 196613). At frame 0 it watches right and at frame 4 left, waiting
	 * params[1] or params[0] ticks (halved during an alarm) before it turns. It fires a burst
	 * (state 34) when it is in view (flag 2) and the player has a clear line from a point 12 px
	 * to its side and 12 px up.
	 */
	private void updateTurret() {
		int limit;
		switch (state) {
		case 31:
			if (frameIndex == 0) {
				if (hasFlag(2) && GameScreen.player.hasClearLine(worldX + 3072, worldY - 3072, false)) {
					flags &= -134217729;
					params[4] = 10;
					params[2] = 0;
					state = 34;
					updateTurretBurst();
					break;
				}

				// The animation is frozen while the turret watches one side. Unfreezing lets it
				// turn to the next watch frame.
				flags |= 0x8000000;

				limit = params[1];
				if (alarm != 0) {
					limit /= 2;
				}

				params[2]++;
				if (params[2] > limit) {
					params[2] = 0;
					flags &= -134217729;
				}
				return;
			}

			if (frameIndex == 4) {
				if (hasFlag(2) && GameScreen.player.hasClearLine(worldX - 3072, worldY - 3072, true)) {
					flags &= -134217729;
					flags |= 0x1000000;
					params[4] = 10;
					params[2] = 0;
					state = 34;
					updateTurretBurst();
					break;
				}

				flags |= 0x8000000;

				limit = params[0];
				if (alarm != 0) {
					limit /= 2;
				}

				params[2]++;
				if (params[2] > limit) {
					params[2] = 0;
					flags &= -134217729;
				}
				return;
			}

			return;
		case 34:
			updateTurretBurst();
			break;
		}
	}

	/**
	 * Burst state 34. It fires on every second tick with a rotating height offset of 15, 13, 14,
	 * 12 px. params[4] counts the shots left. Once the turret is out of view (flag 8) it ends at once. When the
	 * player shields with a hostage facing it, it holds the burst.
	 */
	private void updateTurretBurst() {
		setAnim(1);

		if (GameScreen.player.state == 25) {
			if ((GameScreen.player.flags & 0x1000000) != (flags & 0x1000000)) {
				frameIndex = 3;
				return;
			}
		}

		int fireOffset;

		params[3]++;

		// (params[3]-1) & 7 cycles 0 to 7. Only even ticks fire, so a burst of 10 takes 20 ticks.
		int tick = (params[3] - 1) & 7;
		switch (tick) {
		case 0:
			fireOffset = 3840;
			break;
		case 2:
			fireOffset = 3328;
			break;
		case 4:
			fireOffset = 3584;
			break;
		case 6:
			fireOffset = 3072;
			break;
		default:
			return;
		}

		if (hasFlag(8)) {
			new Actor(this, worldX + ((flags & 0x1000000) != 0 ? -2560 : 2560), worldY - fireOffset,
					(flags & 0x1000000) != 0, true, -5308416);
			raiseAlarm();
		} else {
			// Setting 1 makes the decrement below reach 0 and end the burst at once.
			params[4] = 1;
		}

		params[4]--;
		if (params[4] == 0) {
			setAnim(0);
			frameIndex = (flags & 0x1000000) != 0 ? 4 : 0;
			flags |= 0x8000000;
			flags &= -16777217;
			state = 31;
		}
	}

	/**
	 * Mine (type 7). In state 13 it waits for the player within 32 px, arms (24), then goes off
	 * when stepped on (0). When it lands it hits the player or a 0x10000 actor at its spot and turns into
	 * the effect sheet 4.
	 */
	private void updateMine() {
		switch (this.state) {
		case 0:
			if (GameScreen.player.hitByMine(worldX, worldY)) {
				this.sheet = SpriteSheet.getSprite(4);
				setAnim(0);
				state = 11;
				break;
			}

			for (int idx = 0; idx < GameScreen.actorCount; idx++) {
				Actor a = GameScreen.actors[idx];
				if ((a.type & 0x10000) == 0) {
					continue;
				}
				if (a.hitByMine(worldX, worldY)) {
					// A hostage caught by the mine also frees the player from the grab.
					if (a.state == 21) {
						GameScreen.player.flags &= -134217729;
						GameScreen.player.state = 0;
						GameScreen.player.setAnim(0);
						GameScreen.player.partner = null;
						GameScreen.player.target = null;
					}

					a.timer = 0;
					a.state = 26;

					this.sheet = SpriteSheet.getSprite(4);
					setAnim(0);
					this.state = 11;
				}
			}
			break;
		case 11:
			if (!isAnimDone()) {
				return;
			}

			GameScreen.removeActor(this);
			break;
		case 13:
			int px = GameScreen.player.worldX;
			int py = GameScreen.player.worldY;
			if (px >= worldX + 8192 || px <= worldX - 8192 || py >= worldY + 8192 || py <= worldY - 8192) {
				return;
			}
			setAnim(1);
			this.state = 24;
			break;
		case 24:
			if (!isAnimDone()) {
				return;
			}
			setAnim(2);
			this.state = 0;
			break;
		}
	}

	/**
	 * Terminal (type 10): a computer or a retinal scanner. Near the player it shows a text prompt. The action key starts it
	 * (params[3] = 2). A button with params[1] set needs the player to hold a type 458756 hostage.
	 * Starting it sends event params[0] and lets params[4] count down while linked type 11 actors
	 * with tag params[0] are settled.
	 */
	private void updateTerminal() {
		if (params[3] == 2) {
			params[3] = 0;

			if (params[1] != 0) {
				if (GameScreen.player.state != 25 || GameScreen.player.partner.type != 458756) {
					return;
				}

				pendingPartner = GameScreen.player.partner;
			}

			GameScreen.playSound(6);

			GameScreen.notifyEvent(params[0]);
			params[4] = 25;
			GameScreen.pendingText = 3;
			GameScreen.pendingTextTime = 10;

			if (params[2] != 0) {
				GameScreen.startText(params[2] - 1);
			}
		}

		if (params[4] != 0) {
			if (params[1] != 0) {
				return;
			}

			for (int idx = 0; idx < GameScreen.actorCount; idx++) {
				Actor a = GameScreen.actors[idx];
				if (a.type != 11 || a.tag != params[0]) {
					continue;
				}

				// Settled phases of a type 11 actor are 0, 2, 3 and 5. While it is moving (1 or 4)
				// the count waits.
				switch (a.params[2]) {
				case 0:
				case 2:
				case 3:
				case 5:
					params[4]--;
					return;
				default:
					return;
				}
			}
			return;
		}

		if (this.worldX - 2560 > GameScreen.player.worldX || this.worldX + 2560 < GameScreen.player.worldX
				|| this.worldY - 2560 > GameScreen.player.worldY || this.worldY + 2560 < GameScreen.player.worldY)
		{
			return;
		}

		if (GameScreen.pendingText == 0) {
			GameScreen.pendingText = params[1] == 0 ? 1 : 2;
		}

		if ((GameScreen.keysDown & 0x2001) != 0 && GameScreen.player.state != 17) {
			if (GameScreen.player.state == 25) {
				if (params[1] != 0) {
					GameScreen.keysDown &= -8194;

					if (GameScreen.player.partner.type != 458756) {
						GameScreen.pendingText = 10;
						GameScreen.pendingTextTime = 10;
					} else {
						params[3] = 2;
					}
				}
			} else if (params[1] != 0) {
				GameScreen.pendingText = 10;
				GameScreen.pendingTextTime = 10;
			} else {
				GameScreen.player.setAnim(26);
				GameScreen.player.state = 11;

				params[3] = 2;
			}
		}
	}

	/**
	 * Lift platform (type 11) moving between params[0] (top) and params[1] (bottom), in pixels.
	 * Phases: 0 and 5 at the top, 1 going down, 2 and 3 at the bottom, 4 going up. A player on the
	 * platform rides with it. A standing player in the middle zone starts it. A dead player on it
	 * is marked with params[9].
	 */
	private void updateLift() {
		boolean riding = false;
		boolean deadRider = false;

		this.flags &= -536870913;

		if (GameScreen.player.state != 25) {
			if (this.worldX <= GameScreen.player.worldX && this.worldX + 6144 >= GameScreen.player.worldX) {
				if (this.worldY - 2048 <= GameScreen.player.worldY && this.worldY + 2048 >= GameScreen.player.worldY) {
					if (GameScreen.player.timer <= 0) {
						deadRider = true;
						params[3] = 0;
						GameScreen.player.params[9] = 1;
					} else {
						riding = true;
						this.flags |= 0x20000000;

						// A fall of more than 7 tiles onto the platform stops its update for this
						// tick.
						if (GameScreen.player.landOnLift() > 7) {
							return;
						}
					}
				} else {
					params[3] = 0;
				}
			} else {
				params[3] = 0;
			}
		} else {
			params[3] = 0;
		}

		switch (params[2]) {
		case 0:
		case 3:
			params[3] = 0;
			if (this.worldX + 1024 > GameScreen.player.worldX || this.worldX + 5120 < GameScreen.player.worldX) {
				break;
			}

			if (riding) {
				if (GameScreen.player.state != 0) {
					break;
				}

				GameScreen.player.state = 16;
				// The player is centred on the platform column, 12 px in.
				GameScreen.player.worldX = (this.worldX + 3072 & -2048) + 1024;

				params[2]++;
				params[3] = 1;
			}
			break;
		case 1:
			this.flags |= 0x20000000;

			this.worldY += 1024;
			if (this.worldY < params[1] << 8) {
				break;
			}

			this.worldY = params[1] << 8;

			params[2] = 2;
			if (riding) {
				if (params[3] == 0) {
					params[2] = 3;
				}

				GameScreen.player.state = 0;
			}
			break;
		case 2:
		case 5:
			params[3] = 0;
			if (!riding) {
				// Once the player has stepped off, 5 - phase turns 2 into 3 and 5 into 0.
				params[2] = 5 - params[2];
			}
			break;
		case 4:
			this.flags |= 0x20000000;

			this.worldY -= 1024;
			if (this.worldY >= params[0] << 8) {
				break;
			}

			this.worldY = params[0] << 8;
			params[2] = 5;
			if (riding) {
				if (params[3] == 0) {
					params[2] = 0;
				}

				GameScreen.player.state = 0;
			}
			break;
		}

		if (!riding && !deadRider) {
			return;
		}

		GameScreen.player.worldY = this.worldY;
	}

	/**
	 * Hit test for a mine. The point must be within 6 px of X and inside the box height. The
	 * player takes 1000 damage (past the hit cooldown), and a player who survives is not knocked
	 * back. Any other hit actor is thrown back and up, away from the point.
	 */
	private boolean hitByMine(int x, int y) {
		if (this.worldX - 1536 > x || this.worldX + 1536 < x) {
			return false;
		}

		int[] bnd = computeBounds();
		if (bnd[1] > y || bnd[3] < y) {
			return false;
		}

		if (type == 1) {
			this.params[2] = 100;
			applyDamage(1000);

			if (timer <= 0) {
				setAnim(27);
			} else {
				return true;
			}
		}

		if (this.worldX < x) {
			this.speedX = -768;
			flags &= -16777217;
		} else {
			this.speedX = 768;
			flags |= 0x1000000;
		}

		this.speedY = -1536;
		return true;
	}

	/**
	 * Grenade (type 17). It bounces with gravity until the grenade fuse runs out. Then in one
	 * tick it starts the blast flash, damages turrets, disables sentries and lasers, and stuns
	 * enemies nearby. It then plays the blast sheet for 5 ticks and removes itself.
	 */
	private void updateGrenade() {
		switch (state) {
		case 31: {
			worldX += speedX;
			worldY += speedY;
			int res = resolveWallContact();
			if ((res & 0x3) != 0) {
				speedX /= 2;
			}
			if ((res & 0xc) != 0) {
				speedY /= 2;
			}
			if (speedY < 2048) {
				speedY += 256;
			}
			if (GameScreen.grenadeFuse == 0) {
				state = 32;
			}
			break;
		}
		case 32:
			// The blast flashes when the player is close.

			if (((GameScreen.player.worldX > worldX - 4096) && (GameScreen.player.worldX < (worldX + 4096)))
					&& ((GameScreen.player.worldY > worldY - 12288) && (GameScreen.player.worldY < worldY + 8192))) {
				GameScreen.flashTimer = 30;
			}

			// hit nearby actors with the blast

			for (int idx = 0; idx < GameScreen.actorCount; idx++) {
				Actor a = GameScreen.actors[idx];
				if (a.type == 196613) {
					// The blast range for machines is 48 px to each side, from 64 px above to 48
					// px below. Enemies use a smaller range of 16 px to each side, 48 px above and
					// 32 px below.
					if (((a.worldX > worldX - 12288) && (a.worldX < worldX + 12288))
							&& ((a.worldY > worldY - 16384) && (a.worldY < worldY + 12288))) {
						a.applyDamage(100);
					}
				} else if (a.type == 9) {
					if (((a.worldX > worldX - 12288) && (a.worldX < worldX + 12288))
							&& ((a.worldY > worldY - 16384) && (a.worldY < worldY + 12288))) {
						a.params[3] = -100;
						a.frameIndex = 1;
					}
				} else if (a.type == 8) {
					if (((a.worldX > worldX - 12288) && (a.worldX < worldX + 12288))
							&& ((a.worldY > worldY - 16384) && (a.worldY < worldY + 12288))) {
						a.params[5] = -100;
						a.params[4] = 0;
					}
				} else if ((a.type & 0x40000) != 0) {
					if (((a.worldX > worldX - 4096) && (a.worldX < worldX + 4096))
							&& ((a.worldY > worldY - 12288) && (a.worldY < worldY + 8192))) {
						a.applyDamage(-1);
					}
				}
			}

			timer = 5;
			flags |= 0x20000000;

			sheet = SpriteSheet.getSprite(4);
			setAnim(0);
			state = 33;
			break;
		case 33:
			if (isAnimDone()) {
				flags |= 0x4000000;
			}
			timer--;
			if (timer <= 0) {
				GameScreen.grenadeThrown = false;
				GameScreen.removeActor(this);
			}
			break;
		}
	}

	/**
	 * Pickup (type 18). The player's box is trimmed by 5 units on the left and 10 on the right
	 * (fixed point, so a fraction of a pixel).
	 * Kinds 0 to 3 refill hit points or ammo to their starting values. The pickup is used up and
	 * shows text only when the value was below the full amount. Kind 4 does nothing.
	 */
	private void updatePickup() {

		int[] playerBnd = GameScreen.player.computeBounds();

		playerBnd[0] = playerBnd[0] + 5;
		playerBnd[2] = playerBnd[2] - 10;
		if (!rectsOverlap(playerBnd, computeBounds())) {
			return;
		}

		boolean refilled = false;
		switch (params[0]) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (params[0] == 0) {
				if (GameScreen.player.timer != 3) {
					refilled = true;
				}
				GameScreen.player.timer = 3;
			} else if (params[0] == 1) {
				if (GameScreen.player.params[6] != 12) {
					refilled = true;
				}
				GameScreen.player.params[6] = 12;
			} else if (params[0] == 2) {
				if (GameScreen.player.params[7] != 4) {
					refilled = true;
				}
				GameScreen.player.params[7] = 4;
			} else if (params[0] == 3) {
				if (GameScreen.player.params[8] != 6) {
					refilled = true;
				}
				GameScreen.player.params[8] = 6;
			}

			if (!refilled) {
				return;
			}

			GameScreen.pendingText = 5 + params[0];
			GameScreen.pendingTextTime = 20;
			GameScreen.removeActor(this);
			break;
		case 4:
			break;
		}
	}

	/**
	 * Switch toggle from GameScreen. A lift is sent up or down from whichever end it is at. A
	 * moving wall is reversed only when it is fully open or closed, and params[0] flips its push
	 * side.
	 */
	final void toggleDirection() {
		switch (this.type) {
		case 11:
			this.flags |= 0x20000000;
			switch (this.params[2]) {
			case 0:
			case 5:
				this.params[2] = 1;
				return;
			case 2:
			case 3:
				this.params[2] = 4;
				return;
			}
			return;
		case 131078:
			// The two checks run one after the other. After the first check changes the animation,
			// the second no longer matches, so only one of them changes the wall.
			if (this.animId == 0 && this.frameIndex == 0 || this.animId == 1 && this.frameIndex == 7) {
				this.animId = 0;
				this.frameIndex = 1;
			}
			if (this.animId == 1 && this.frameIndex == 0 || this.animId == 0 && this.frameIndex == 7) {
				this.animId = 1;
				this.frameIndex = 1;
				this.params[0] = 1 - this.params[0];
			}
		}
	}

	/**
	 * Runs the update routine for this actor's type. Unknown types do nothing.
	 */
	final void updateByType() {
		switch (this.type) {
		case 1:
			updatePlayer();
			break;
		case 7:
			updateMine();
			break;
		case 8:
			updateLaser();
			break;
		case 9:
			updateSentry();
			break;
		case 10:
			updateTerminal();
			break;
		case 11:
			updateLift();
			break;
		case 12:
			updateIcon();
			break;
		case 14:
			updateSpawner();
			break;
		case 15:
			updateTrigger();
			break;
		case 16:
			updateShot();
			break;
		case 17:
			updateGrenade();
			break;
		case 18:
			updatePickup();
			break;
		case 131078:
			updatePushActors();
			break;
		case 196613:
			updateTurret();
			break;
		case 458754:
		case 458755:
		case 458756:
			updateEnemy();
			break;
		}
	}
}
