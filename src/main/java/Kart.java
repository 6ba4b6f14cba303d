/**
 * Models every moving thing on a looped track: racers driven by key input (moveInput) or by a
 * path-scanning AI (moveAlongPath), and pooled objects in GameCanvas.items that useCommand spawns
 * and update drives. A position is a segment index (track), a depth inside that segment (z, 0 to
 * 511) and a lateral offset (x); moveTrack is the one place that carries z across segment
 * boundaries, wraps the track and counts laps. Many products are shifted right by 12, so 4096 acts
 * as 1.0 for speeds, rates and timers. Both racer paths end in updateMotion, which sets the target
 * speed, integrates speed and lateral slip, then ticks the jump, item, roll and boost timers.
 * collideWalls, bumpKart, hitKart, checkGround and updateSlide are separate entry points for
 * collisions and reactions, and projectSprite fills the screen fields that drawKart, drawAiKart
 * and drawItem read. Much state is shared through static arrays in GameCanvas, and pooled objects
 * refer to their owner by its slot in GameCanvas.karts.
 */
final class Kart {
	/**
	 * Kind of instance: 0 moves GameCanvas.posX/posY, resets steering timestamps and gets the
	 * banking boost; 0 and 1 count laps and take speed cuts; setAction always turns any reaction
	 * of a type 2 instance into action 7.
	 */
	int type;
	/**
	 * Bit set: 1 is set while braking and blocks boosts, 2 while airborne, 4 while off the road, 8
	 * while drifting at full lean, 0x10 while falling, 0x20 during the bounce that follows a long
	 * jump, 0x80 requests a one-off speed cut in applyTerrain, 0x100 marks an input jump, 0x200 a
	 * sideways hop.
	 */
	int flags;
	boolean active;
	/**
	 * For pooled objects: -1 after reset, 0 travelling free, 2 orbiting the owner, 6 returning to
	 * the owner. For AI racers: 0 no goal, 1 steering round an entry, 2 heading for a pad or
	 * pickup, 3 following a kart.
	 */
	int state;
	/**
	 * Slot in GameCanvas.karts that a pooled object chases; -1 means it runs straight down the
	 * track.
	 */
	int target;
	/**
	 * Owner's slot in GameCanvas.karts; pooled objects copy it from the racer that spawned them,
	 * and ownership tests compare it.
	 */
	int index;
	/**
	 * Per-racer tuning: [0] decides bump winners and shifts limitSpeed's ceiling, [2] divides
	 * steering into slip, [4] is the normal turn speed and [5] the drift turn speed.
	 */
	short[] params;
	/**
	 * accels[0] is added to speed each second while the target speed is 0; accels[speedIndex + 1]
	 * sets how fast speed closes on a non-zero target.
	 */
	int[] accels;
	/**
	 * Read at speedIndex + 1, so speedIndex -1 (stopping) reads entry 0 and boost level 2 reads
	 * entry 3.
	 */
	int[] speedLimits;
	/**
	 * -1 while stopping, 0 normal, 2 at the start of a boost and 1 once the boost timer falls
	 * below 5324.
	 */
	int speedIndex;
	int speed;
	int accel;
	/**
	 * Forward distance moved along the track this frame, in z units.
	 */
	int drive;
	int turnRate;
	int targetSpeed;
	int turnSpeed;
	/**
	 * Lateral velocity from steering; tilt is the lateral velocity the curve adds, and x moves by
	 * their sum times dt.
	 */
	int slip;
	/**
	 * Slip divided by the steering rate and clamped to -2..2; selects kart frames and skid and
	 * boost overlays.
	 */
	int lean;
	int tilt;
	int track;
	int prevTrack;
	int x;
	int prevX;
	int z;
	int prevZ;
	/**
	 * Height above the road during a jump, also added to the sprite's lift in projectSprite.
	 */
	int height;
	int jumpDuration;
	int jumpHeight;
	int jumpTime;
	/**
	 * Current reaction; a new one replaces it only if GameCanvas.actionPriority ranks it lower,
	 * and updateSlide counts actionTimer down to end it.
	 */
	int action;
	int actionTimer;
	int actionParam;
	int actionSide;
	int width;
	/**
	 * Depth of the collision box used by overlaps; AI racers also treat half of it as the range
	 * for following a kart.
	 */
	int rangeLimit;
	int offsetX;
	int offsetY;
	int animPhase;
	byte[] spriteSlots = new byte[3];
	/**
	 * Held item for racers, the item kind for pooled objects; -1 means none. Kinds 0..4 and 100
	 * upward map to hint text through toItemIndex.
	 */
	int command;
	boolean reversed;
	int commandCount;
	/**
	 * For racers, time left until the pending item roll resolves in tickCharge; for pooled
	 * objects, lifetime that update counts down only in state 0.
	 */
	int commandTimer;
	int boostTimer;
	boolean boosting;
	boolean silent;
	/**
	 * Active item effect with its own itemTimer: 1 redirects incoming reactions through
	 * GameCanvas.shieldedAction and can only be replaced by another kind 1, 2 swaps the driver
	 * sprite and slows the racer, 4 draws a spin effect and raises speed.
	 */
	int itemType;
	int itemTimer;
	int itemCharge;
	/**
	 * Item rolled for the owner when an object turns to return home; handed over with savedCount
	 * when it touches its owner in hitKart.
	 */
	int savedCommand;
	int savedCount;
	Sprite sprite;
	byte[] spriteIds = new byte[5];
	int iconId;
	int rank;
	int prevPlaceIndex;
	int lap;
	int[] lapTimes;
	int sortKey;
	/**
	 * Item returned when a forced roll lands on entry 5 of the weight table.
	 */
	int fallbackCommand;
	/**
	 * Orbit angle in degrees, 0 to 359, advanced 25 degrees per physics step.
	 */
	int heading;
	int screenX;
	int screenY;
	int screenScale;

	int screenDepth;
	/**
	 * Up to 14 entries rebuilt by scanPath each AI frame. Ids are prop slots (0 or more), -1 - i
	 * for GameCanvas.karts[i] and -3000 - i for GameCanvas.items[i]; kinds are 0 pickup, 1 pad, 2
	 * other strip or pooled object, 4 kart.
	 */
	short[] pathIds;
	byte[] pathTracks;
	short[] pathZ;
	short[] pathX;
	int[] pathWidths;
	byte[] pathKinds;
	/**
	 * Lane multiplier from -2 to 2 picked by computeTarget when the aim falls outside the road;
	 * -99 means none picked yet.
	 */
	int wobble;
	/**
	 * Index into the path arrays of the AI goal, re-found from targetPathId after every rescan;
	 * -1000 means no goal.
	 */
	int targetPathIndex;
	int targetPathId;
	/**
	 * Distance ahead the goal must stay beyond before the AI stops; aheadOffset is added to the
	 * goal's x to get the steering aim.
	 */
	int aheadTarget;
	int aheadOffset;
	int difficulty;
	/**
	 * aiMaxTimer is the wait before the AI may use items or pick a kart to follow; aiTimeAccum
	 * counts time spent following, capped by aiTimeLimit.
	 */
	int aiMaxTimer;
	int aiTimer;
	int aiTimeAccum;
	int aiTimeLimit;
	/**
	 * Distance to the nearest pad entry, -1 for none; nearestKart is the signed distance to the
	 * nearest kart entry, 0 for none.
	 */
	int nearestPad;
	int nearestKart;

	/**
	 * True while the current goal lies ahead of the racer.
	 */
	boolean passing;
	/**
	 * Slot in GameCanvas.karts of the kart followed in AI state 3, -1 for none.
	 */
	int aheadKart;
	int pathCount;
	/**
	 * Fall sequence: stage runs 0 to 3, each lasting GameCanvas.fallStageTimes[stage]; stageStartX
	 * and stageStartOffset are the lateral start point and forward distance to the landing spot.
	 */
	int stageTimer;
	int stage;
	int stageStartOffset;
	int stageStartX;
	/**
	 * Set once the pending roll time has been halved by pressing the item key, so it is halved at
	 * most once per roll.
	 */
	boolean dampened;

	/**
	 * lapTimes has lastLap + 1 entries so that every lap from 0 to lastLap has a slot; params and
	 * the path arrays are assigned elsewhere.
	 */
	Kart(int type) {
		this.type = type;
		this.accels = new int[4];
		this.speedLimits = new int[4];
		this.lapTimes = new int[GameCanvas.lastLap + 1];
	}

	/**
	 * Moves a pooled object for one step. integrate 0 stops x from being changed by slip and tilt,
	 * for objects whose x is set elsewhere or that run straight. With speed 28444 and dt 4096,
	 * drive is 28444 << 9 >> 12 = 3555 units, about seven segments.
	 */
	private void applyPhysics(int dt) {
		int integrate = 1;
		// An object in a reaction does not move; an object from command 105 to 107 removes its
		// whole group for the same owner.
		if (action != 0) {
			if (command >= 105 && command <= 107) {
				clearCommandsInRange(index, 105, 107);
				deactivate();
			}
			return;
		}
		Kart ref = GameCanvas.karts[index];
		// Orbiting objects take the owner's motion with zero speed of their own; their position is
		// overwritten after copyPrevious.
		if (state == 2) {
			speed = 0;
			tilt = ref.tilt;
			drive = ref.drive;
			slip = ref.slip;
		} else if (state == 6) {
			speed = 2844;
			drive = speed * dt >> 12 << 9 >> 12;
			int offset;
			if (Math.abs(offset = offsetBetween(GameCanvas.karts[index], this)) <= this.drive)
				this.drive = offset;
			else
				this.drive = -this.drive;
			integrate = 0;
		} else if (target == -1) {
			speed = 28444;
			drive = speed * dt >> 12 << 9 >> 12;
			integrate = 0;
		} else if (command == 22 || command == 1
				|| (command >= 105 && command <= 107)) {
			// Chasing: the forward step is capped at the gap, and ratio is the part of the gap
			// covered this frame, so slip closes the same part of the lateral gap. Gap 2000 and
			// drive 500 give ratio 1024; a lateral gap of 400 with dt 4096 gives slip 400 * 1024
			// >> 12 = 100, a quarter of it.
			Kart targetKart = GameCanvas.karts[this.target];
			speed = 28444;
			drive = speed * dt >> 12 << 9 >> 12;
			int rel;
			// A target more than 1024 units behind is treated as that far ahead, so the object
			// keeps running forward.
			if ((rel = offsetBetween(targetKart, this)) < 0
					&& Math.abs(rel) > 1024)
				rel = Math.abs(rel);
			if (rel < this.drive)
				this.drive = rel;
			// Keeps the division below from dividing by zero when the object already sits at the
			// target's depth.
			if (rel == 0)
				rel = 1;
			tilt = 0;
			int ratio = (this.drive << 12) / rel;
			slip = targetKart.x - x;
			this.slip = dt == 0 ? 0 : (this.slip << 12) / dt;
			this.slip = this.slip * ratio >> 12;
		}

		// Saves the previous position before moving, which collideWalls and depthDelta read.
		copyPrevious();
		if (state == 2) {
			track = ref.track;
			x = ref.x;
			z = ref.z;
			height = ref.height;

			// circle around the owner; heading is in degrees, the table has 2048 steps
			final int ANGLE = reversed ? heading : 360 - heading;
			final int STEP = 150;
			int dx = STEP
					* ResourceReader.lookupTable[(ANGLE << 11) / 360
							& 0x7ff] >> 12;
			int dy = STEP
					* ResourceReader.lookupTable[512 - (ANGLE << 11)
							/ 360 & 0x7ff] >> 12;
			if (integrate != 0)
				x += dx;
			moveTrack(dy);
			// The orbit offset is also folded into drive and slip so the object's frame motion
			// includes it.
			drive += dy;
			slip += dx;
			heading += 25;
			if (heading >= 360)
				heading -= 360;
		} else {
			if (integrate != 0)
				x += (slip + tilt) * dt >> 12;
			moveTrack(drive);
		}
	}

	private void copyPrevious() {
		prevZ = z;
		prevTrack = track;
		prevX = x;
	}

	/**
	 * Runs the commands 105 to 107 group: orbiting and returning objects use applyPhysics, and a
	 * returning object first takes the owner's x.
	 */
	private void updateState(int dt) {
		if (state == 2) {
			applyPhysics(dt);
		} else if (state == 0) {
			applyPhysics(dt);
			// The free 105 object removes its 106 and 107 siblings of the same owner.
			clearCommandsInRange(index, 106, 107);
			// spawn gives 14336 of lifetime, so at half, 7168 or less, the 105 object turns back
			// to its owner carrying an item rolled by the owner's rank.
			if (commandTimer > 7168 || command != 105)
				return;
			state = 6;
			target = index;
			savedCommand = pickCommand(GameCanvas.karts[index].rank, false);
			savedCount = getItemCount(savedCommand);
		} else if (state == 6) {
			x = GameCanvas.karts[index].x;
			applyPhysics(dt);
		}
	}

	private void resetMotion() {
		drive = slip = tilt = 0;
		copyPrevious();
	}

	/**
	 * Per-frame entry for pooled objects. Lifetime drains only while travelling free (state 0); an
	 * object with no chase target is removed when it reaches 0, except command 101, which stays
	 * until hit.
	 */
	final void update(int dt) {
		int cmd = command;
		if (state == 0) {
			commandTimer -= dt;
			commandTimer = Math.max(commandTimer, 0);
		}
		if (commandTimer == 0 && target == -1 && cmd != 101) {
			deactivate();
			return;
		}
		if (cmd == 1) {
			applyPhysics(dt);
		}
		if (cmd >= 105 && cmd <= 107) {
			updateState(dt);
		}
		// Command 101 objects are kept still: motion is zeroed and the previous position matches
		// the current one.
		if (cmd == 101) {
			resetMotion();
		}
	}

	/**
	 * Takes a pool slot from findFreeKart, places it on the owner's segment and depth, and copies
	 * the owner's height, chase target and index. reset with false keeps the slot's earlier roll
	 * fields, and placeKart with distance 0 leaves drive at 0.
	 */
	private static Kart spawn(int cmd, Kart owner, int newState, int heading,
			boolean reversed, int width, int rangeLimit) {
		Kart spawned;
		(spawned = findFreeKart()).reset(owner.track, owner.z, owner.x, false);
		spawned.width = width;
		spawned.rangeLimit = rangeLimit;
		spawned.state = newState;
		spawned.active = true;
		spawned.command = cmd;
		spawned.reversed = reversed;
		spawned.index = owner.index;
		spawned.heading = heading;
		spawned.placeKart(owner.track, owner.z, 0);
		spawned.height = owner.height;
		spawned.commandTimer = 14336;
		// Objects without a chase target get tilt read from the table for the segment's heading.
		if (owner.target == -1)
			spawned.tilt = ResourceReader.lookupTable[512
					- GameCanvas.segmentHeading[spawned.track]
					& 0x7ff];
		else
			spawned.tilt = 0;
		spawned.target = owner.target;
		// Command 101 objects start 150 units behind the owner.
		if (spawned.command == 101)
			spawned.moveTrack(-150);
		return spawned;
	}

	/**
	 * Uses the held item if one is held, no roll is pending and no item effect is active, and
	 * returns whether it acted. Any command other than 0 is used up whole in one call; command 0
	 * uses one of its 2 boosts per call.
	 */
	private boolean useCommand() {
		if (commandCount <= 0)
			return false;
		if (commandTimer > 0)
			return false;
		if (itemType != 0)
			return false;
		if (command == 0) {
			startBoost(true, true);
			commandCount--;
			if (commandCount <= 0) {
				commandCount = 0;
				command = -1;
			}
		} else if (command == 1) {
			// Two orbiting objects half a turn apart (headings 0 and 180), the first with reversed
			// set.
			for (int i = 0; i < 2; i++) {
				spawn(command, this, 2, i * 180,
						(i & 1) == 0, 100, 100);
			}
		} else if (command == 2) {
			// Every other racer without item effect 1 gets action 11 and drops its orbiting
			// objects.
			for (int i = 0; i < GameCanvas.karts.length; i++) {
				if (i != index
						&& GameCanvas.karts[i].itemType != 1) {
					GameCanvas.karts[i].startActionFlag(11, true);
				}
			}
		} else if (command == 3) {
			setItemAction(1, 36864);
		} else if (command == 101) {
			// Three objects laid side by side behind the racer, 128 units apart.
			spawn(101, this, 0, 0, true, 100,
					100).x -= 128;
			spawn(101, this, 0, 0, true, 100,
					100);
			spawn(101, this, 0, 0, true, 100,
					100).x += 128;
		} else if (command == 104) {
			// Every other racer whose item effect is not 3 is asked for effect 2 for 16384;
			// setItemAction refuses this for racers holding effect 1.
			for (int i = 0; i < GameCanvas.karts.length; i++) {
				if (GameCanvas.karts[i] != this
						&& GameCanvas.karts[i].itemType != 3) {
					GameCanvas.karts[i].setItemAction(2, 16384);
				}
			}
			GameCanvas.needsRedraw = true;
		} else if (command == 105) {
			// Commands 105, 106 and 107, one each, orbiting at 0, -20 and -40 degrees.
			for (int i = 0; i < 3; i++) {
				spawn(command + i, this, 2, -i * 20,
						true, 100, 100);
			}
		} else if (command == 100) {
			setItemAction(4, 36864);
		}
		if (command != 0) {
			commandCount = 0;
			command = -1;
		}
		// An AI use makes every AI wait 8192 before using another item; updateAi checks this
		// cooldown.
		if (type == 1)
			GameCanvas.itemUseCooldown = 8192;
		return true;
	}

	/**
	 * Counts down the pending roll; on reaching 0 it rolls an item by rank with force set, so
	 * entry 5 becomes fallbackCommand.
	 */
	private void tickCharge(int dt) {
		if (commandTimer > 0) {
			commandTimer -= dt;
			if (commandTimer <= 0) {
				commandTimer = 0;
				command = pickCommand(rank, true);
				commandCount = getItemCount(command);
			}
		}
	}

	/**
	 * Returns the first inactive pool slot. If all are in use it recycles one by segment distance
	 * from the player: more than 7 segments ahead, or 3 or more behind (distance << 9 below -1100
	 * means distance is -3 or less, since -2 << 9 is -1024).
	 */
	private static Kart findFreeKart() {
		Kart[] pool = GameCanvas.items;
		Kart player = GameCanvas.player;
		for (int i = 0; i < pool.length; i++) {
			if (!pool[i].active)
				return pool[i];
		}
		// no free slot: reuse one far from the player
		int best = 0;
		for (int i = 0; i < pool.length; i++) {
			int distance;
			if ((distance = trackDistanceBetween(pool[i], player)) > 0
					&& distance > 7)
				return pool[i];
			if (distance << 9 < -1100)
				return pool[i];
			// Otherwise the last slot more than one segment ahead is taken, or slot 0 if there is
			// none.
			if (distance > 1)
				best = i;
		}
		return pool[best];
	}

	/**
	 * Group 0 is used for slot 0 and group 1 for all others. Without force, entry 5 is rerolled
	 * until another comes up; with force it is replaced by fallbackCommand.
	 */
	private int pickCommand(int rankIdx, boolean force) {
		int group = (index == 0) ? 0 : 1;
		int rolled;
		do {
			rolled = rollCommand(group, rankIdx);
		} while (!force && rolled == 5);
		if (rolled == 5)
			rolled = fallbackCommand;
		return rolled;
	}

	/**
	 * Rolls a number from randomRange(1, 100) and walks the rank's six weights, adding each until
	 * the total reaches the roll. With weights 20, 30, 0, 50, 0, 0 and roll 45 the total is 20
	 * then 50, so entry 1 is chosen. Ranks past the last row use the last row; if a row's sum is
	 * below the roll the walk starts again at entry 0.
	 */
	private static int rollCommand(int group, int rank) {
		int pick = -1;
		int acc = 0;
		int roll = ResourceReader.randomRange(1, 100);
		if (rank > GameCanvas.itemWeights[group].length - 1)
			rank = GameCanvas.itemWeights[group].length - 1;
		// weighted pick from the six entries of the rank's row
		while (acc < roll) {
			if (++pick >= 6)
				pick = 0;
			acc += GameCanvas.itemWeights[group][rank][pick];
		}
		return pick;
	}

	/**
	 * Slot of the racer one place ahead in GameCanvas.rankOrder, or -1 for the leader.
	 */
	static int getAheadIndex(Kart k) {
		if (k.rank > 0)
			return GameCanvas.rankOrder[k.rank - 1];
		return -1;
	}

	/**
	 * Effect 1 cannot be replaced by any other kind; a new kind 1 only restarts its timer.
	 */
	private void setItemAction(int kind, int time) {
		if (itemType == 1 && kind != 1)
			return;
		itemType = kind;
		itemTimer = time;
	}

	/**
	 * Ending effect 2 asks for a redraw, since that effect changes the driver sprite.
	 */
	private void clearItemAction() {
		if (itemType == 2)
			GameCanvas.needsRedraw = true;
		itemType = 0;
		itemCharge = 0;
		itemTimer = 0;
	}

	private void tickItem(int dt) {
		if (itemCharge > 0)
			itemCharge -= dt;
		if (itemTimer > 0) {
			itemTimer = Math.max(itemTimer - dt, 0);
			if (itemTimer == 0)
				clearItemAction();
		}
	}

	/**
	 * Maps item ids to a dense index: 0..4 stay as they are, 100 and up become 5 and up, so 105
	 * gives 10.
	 */
	static int toItemIndex(int i) {
		if (i < 5)
			return i;
		else
			return i - 100 + 5;
	}

	static byte[] getItemHint(int i) {
		return GameCanvas.textTable[25
				+ toItemIndex(i)];
	}

	/**
	 * Number of uses a roll grants: 2 for commands 0 and 1, 3 for 101 and 105, 1 for any other.
	 */
	final byte getItemCount(int command) {
		if (command == 1)
			return 2;
		if (command == 105)
			return 3;
		if (command == 0)
			return 2;
		if (command == 101)
			return 3;
		else
			return 1;
	}

	/**
	 * Removes this racer's orbiting pool objects (state 2 with the same owner slot).
	 */
	private void dropOrbitingItems() {
		Kart[] pool = GameCanvas.items;
		for (int i = 0; i < pool.length; i++) {
			if (pool[i].active && pool[i].index == index
					&& pool[i].state == 2)
				pool[i].deactivate();
		}
	}

	/**
	 * Pool slot of this racer's first orbiting command-1 object, or -1.
	 */
	private byte findHolderIndex(Kart[] karts) {
		for (int i = 0; i < karts.length; i++) {
			if (karts[i].active && karts[i].index == index
					&& karts[i].command == 1
					&& karts[i].state == 2)
				return (byte) i;
		}
		return -1;
	}

	/**
	 * Ignored while braking (flag 1). Sets boost level 2 for 7372; moveInput drops the level to 1
	 * below 5324, and updateMotion returns it to 0 when the timer runs out.
	 */
	private void startBoost(boolean unused, boolean quiet) {
		if ((flags & 1) == 0) {
			speedIndex = 2;
			boostTimer = 7372;
			boosting = true;
			silent = quiet;
		}
	}

	/**
	 * The arguments reach startJump in swapped order, with peak at least 300 and duration at least
	 * 1679; that duration is enough for updateJump to add a bounce on landing.
	 */
	private void applyJump(int duration, int peak) {
		startJump(Math.max(peak, 300), Math.max(duration, 1679));
	}

	/**
	 * A jump already in progress is not restarted.
	 */
	private void startJump(int peak, int duration) {
		if ((flags & 2) == 0) {
			flags |= 2;
			jumpDuration = duration;
			jumpHeight = peak;
			jumpTime = 0;
		}
	}

	/**
	 * Barrier shapes act only in the first 150 units of a segment. The span runs from shape[1] for
	 * shape[3] units, mirrored about x = 0 when flip is set; kind 0 is solid and pushes the racer
	 * to one end of the span.
	 */
	private void checkBarrier(short[] shape, int flip, int sweepLo, int sweepHi,
			int margin) {
		if (shape[0] == 1 && shape[4] >= 0) {
			if (z > 150)
				return;
			int start;
			int end = (start = shape[1]) + shape[3];
			short kind = shape[2];
			if (flip != 0) {
				int tmp = start;
				start = -end;
				end = -tmp;
			}
			if (kind == 0 && rangesOverlap(sweepLo, sweepHi, start, end)) {
				int side;
				if (this.x > 0) {
					this.x = start - margin - (shape[3] >> 1);
					side = 2;
				} else {
					this.x = end + margin + (shape[3] >> 1);
					side = 1;
				}
				// Setting prevX too stops the next frame's sweep from spanning back across the
				// barrier.
				prevX = this.x;
				setAction(4, side);
			}
		}
	}

	/**
	 * Box test with an uneven shape: laterally the other must lie within widthA to the right or
	 * widthB to the left of x, and in depth y must lie within depthA ahead or depthB behind.
	 */
	private static boolean overlaps(int x, int widthA, int otherX, int widthB,
			int y, int depthA, int depthB) {
		int dx;
		if ((((dx = x - otherX) <= 0 && dx + widthA >= 0) || (dx >= 0 && dx
				- widthB <= 0))
				&& ((y >= 0 && y - depthA <= 0) || (y <= 0 && y + depthB >= 0)))
			return true;
		return false;
	}

	/**
	 * Sorts both ranges, then tests overlap with a half-open rule: 0..10 against 10..20 overlaps
	 * (10 < 10 is false), but 10..20 against 0..10 does not (10 >= 10).
	 */
	private static boolean rangesOverlap(int startA, int endA, int startB,
			int endB) {
		if (startA > endA) {
			int swap = startA;
			startA = endA;
			endA = swap;
		}
		if (startB > endB) {
			int swap = startB;
			startB = endB;
			endB = swap;
		}
		boolean overlap = true;
		if (startA >= endB || endA < startB)
			overlap = false;
		return overlap;
	}

	final void deactivate() {
		active = false;
	}

	/**
	 * Removes this owner's active pool objects whose command lies in lo..hi, both ends included.
	 */
	private static void clearCommandsInRange(int index, int lo, int hi) {
		Kart[] pool = GameCanvas.items;
		for (byte slot = 0; slot < pool.length; slot++) {
			Kart other;
			if ((other = pool[slot]).active && other.index == index
					&& other.command >= lo && other.command <= hi)
				other.deactivate();
		}
	}

	/**
	 * Wall and barrier reactions; repeats of the current action are ignored. Slip is zeroed and
	 * racers of type 0 and 1 go back to the normal turn speed.
	 */
	private void setAction(int kind, int side) {
		if (type == 2)
			kind = 7;
		if (kind == this.action)
			return;
		this.slip = 0;
		if (type == 0 || type == 1)
			this.turnSpeed = params[4];
		startActionDefault(kind, side);
	}

	/**
	 * Starts a reaction if its priority value is lower than the current one's. Under effect 1 the
	 * kind goes through GameCanvas.shieldedAction and its slide is read again; a mapped kind of 0
	 * blocks the reaction.
	 */
	private void startAction(int kind, int param, int side, boolean release) {
		if (this.itemType == 1) {
			kind = GameCanvas.shieldedAction[kind];
			param = GameCanvas.actionSlide[kind];
			if (kind == 0)
				return;
		}
		if (kind == action
				|| GameCanvas.actionPriority[kind] >= GameCanvas.actionPriority[action])
			return;
		// Action 11 ends effect 4.
		if (kind == 11 && this.itemType == 4)
			clearItemAction();
		this.action = (byte) kind;
		this.actionTimer = GameCanvas.actionDuration[kind];
		this.actionParam = param;
		this.actionSide = side;
		this.height = 0;
		// Only callers passing release as true make the racer drop its orbiting objects.
		if (release)
			dropOrbitingItems();
	}

	private void startActionDefault(int kind, int side) {
		startAction(kind, GameCanvas.actionSlide[kind], side, false);
	}

	private void startActionSimple(int kind) {
		startAction(kind, GameCanvas.actionSlide[kind], 0, false);
	}

	private void startActionFlag(int kind, boolean release) {
		startAction(kind, GameCanvas.actionSlide[kind], 0, release);
	}

	/**
	 * Tests the current depth gap with each instance's width and rangeLimit; the depthDelta result
	 * is not used.
	 */
	private boolean collides(Kart first, Kart second) {
		int offset = offsetBetween(first, second);
		depthDelta(first, second);
		return overlaps(first.x, first.width, second.x, second.width, offset,
				first.rangeLimit, second.rangeLimit);
	}

	/**
	 * A boosting player-type kart wins; otherwise the larger params[0] wins, and ties go to
	 * second.
	 */
	private static Kart pickWinner(Kart first, Kart second) {
		if (first.type == 0 && first.boostTimer > 0)
			return first;
		if (second.type == 0 && second.boostTimer > 0)
			return second;
		if (first.params[0] > second.params[0])
			return first;
		return second;
	}

	/**
	 * Racers bump only if both are on the ground or both are airborne. Effect 4 knocks the other
	 * aside with action 16; otherwise a winner is picked, and effect 1 on the loser swaps the
	 * roles.
	 */
	final boolean bumpKart(Kart other) {
		int mine = (flags & 2) != 0 ? 1 : 0;
		int theirs = (other.flags & 2) != 0 ? 1 : 0;
		if ((mine != 0 && theirs == 0) || (mine == 0 && theirs != 0))
			return false;
		if (collides(this, other)) {
			if (itemType == 4) {
				other.startActionDefault(16, this.x > other.x ? 2 : 1);
				return true;
			}
			if (other.itemType == 4) {
				startActionDefault(16, this.x > other.x ? 2 : 1);
				return true;
			}
			Kart winner;
			Kart loser;
			if ((winner = pickWinner(this, other)) == this)
				loser = other;
			else
				loser = this;
			if (loser.itemType == 1 && winner.itemType != 1) {
				Kart tmp = loser;
				loser = winner;
				winner = tmp;
			}
			if (winner.itemType != 1) {
				// Loser slide is 100 per point of params[0] difference, at most 300; a boosting
				// winner forces 300. Equal values give both 200. With 5 against 3 the loser slides
				// 200 and the winner 0.
				int otherDelay = 0;
				int min = Math.min((winner.params[0] - loser.params[0])
						* 100, 300);
				if (winner.type == 0 && winner.boostTimer > 0)
					min = 300;
				else if (min == 0)
					min = otherDelay = 200;
				loser.startAction(3, min, loser.prevX > winner.prevX ? 1 : 2,
						false);
				winner.startAction(3, otherDelay,
						loser.prevX <= winner.prevX ? 1 : 2, false);
			} else
				loser.startActionFlag(15, true);
			// Separates the pair by the larger width plus 40 on the side each was on last frame,
			// so the boxes no longer overlap.
			int gap = winner.width;
			if (winner.width < loser.width)
				gap = loser.width;
			if (winner.prevX > loser.prevX) {
				loser.x = winner.x - gap - 40;
			} else {
				loser.x = winner.x + gap + 40;
			}
			loser.prevX = loser.x;
			return true;
		}
		return false;
	}

	/**
	 * Called on a racer with a pooled object. Returns true when the object hit, so the racer or
	 * the object reacts.
	 */
	final boolean hitKart(Kart other) {
		if (collides(this, other)) {
			if (other.command > 105
					&& other.command <= 107)
				return false;
			// A free 105 object that reaches the racer it chases turns home carrying a roll; when
			// a returning object touches its own owner, the owner gets that item and the object
			// goes away.
			if (other.command == 105) {
				if (other.target == this.index
						&& other.state == 0) {
					other.state = 6;
					other.target = other.index;
					other.savedCommand = pickCommand(rank, false);
					other.savedCount = getItemCount(other.savedCommand);
					clearCommandsInRange(index, 106,
							107);
				}
				if (other.state == 6
						&& this.index == other.index) {
					this.command = other.savedCommand;
					this.commandCount = other.savedCount;
					other.deactivate();
				}
			}
			// Effect 1 knocks the object away and the racer takes no hit.
			if (this.itemType == 1) {
				other.startActionSimple(7);
				return false;
			}
			// A racer with an orbiting command-1 object trades it for the hit: the object is
			// knocked back and the orbiter removed.
			if (other.command == 1) {
				byte holder;
				if ((holder = findHolderIndex(GameCanvas.items)) != -1) {
					other.startActionSimple(5);
					GameCanvas.items[holder].deactivate();
					return true;
				}
				other.deactivate();
				startActionSimple(7);
				if (this.itemType == 4)
					clearItemAction();
				return true;
			}
			// Same trade as above; without one the racer takes action 9 unless effect 4 is active.
			if (other.command == 101) {
				byte holder;
				if ((holder = findHolderIndex(GameCanvas.items)) != -1) {
					other.startActionSimple(5);
					GameCanvas.items[holder].deactivate();
					return true;
				}
				other.deactivate();
				if (this.itemType != 4)
					startActionSimple(9);
				return true;
			}
		}
		return false;
	}

	/**
	 * Skipped while falling. Side walls from the segment's bits 0xc (12 both, 8 left, 4 right)
	 * clamp x; other props are then checked against the lateral span covered since last frame.
	 */
	final void collideWalls(int dt) {
		if ((flags & 0x10) == 0) {
			int halfWidth = this.width >> 1;
			int surface;
			boolean leftWall = (surface = GameCanvas.segmentFlags[track]
					& 0xc) == 12
					|| surface == 8;
			boolean rightWall = surface == 12
					|| surface == 4;
			int wallReach = 128;
			// The wall's distance comes from the high byte of segmentWall over a 128 scale: 128
			// puts it at trackWidth, 64 at half.
			if (leftWall || rightWall)
				wallReach = (GameCanvas.segmentWall[track] & 0xff00) >> 8;
			int scaled;
			int leftEdge = -(scaled = wallReach * GameCanvas.trackWidth >> 7)
					+ halfWidth;
			int rightEdge = scaled - halfWidth;
			int collideSide;
			if (x < leftEdge && leftWall) {
				collideSide = 1;
				x = leftEdge + halfWidth;
				setAction(4, collideSide);
				return;
			}
			if (x > rightEdge && rightWall) {
				collideSide = 2;
				x = rightEdge - halfWidth;
				setAction(4, collideSide);
				return;
			}
			// lateral span swept since the previous frame
			int sweepLo;
			int sweepHi;
			// Covering both the old and new x stops a fast sideways move from jumping over a thin
			// barrier.
			if (x == prevX) {
				sweepLo = x - halfWidth;
				sweepHi = x + halfWidth;
			} else if (x > prevX) {
				sweepLo = prevX - halfWidth;
				sweepHi = x + halfWidth;
			} else {
				sweepLo = x - halfWidth;
				sweepHi = prevX + halfWidth;
			}
			// The low 11 bits give the first prop slot, the rest give the count. Each prop code
			// holds its kind in bits 0x7000, a mirror bit 0x800, an object index in the low 11
			// bits and bit 0x8000 once used up.
			int segStart = GameCanvas.propData[track] & 0x7ff;
			int segCount = GameCanvas.propData[track] >> 11;
			for (int slot = segStart; slot < segStart + segCount; slot++) {
				short code;
				if ((code = GameCanvas.propType[slot]) != 0) {
					int kindBits = code & 0x7000;
					int mirror = code & 0x800;
					int objIndex = code & 0x7ff;
					// Kind 0x5000: barrier shapes, with two 7-bit frame numbers from bumpShapeIds.
					if (kindBits == 20480) {
						int typeData;
						int frameA = (typeData = GameCanvas.bumpShapeIds[objIndex]) & 0x7f;
						int frameB = (typeData & 0x3f80) >> 7;
						int length = GameCanvas.bumpShapes[objIndex].length;
						if (frameA >= 0 && frameA <= length)
							checkBarrier(
									GameCanvas.bumpShapes[objIndex][frameA],
									mirror, sweepLo, sweepHi, halfWidth);
						if (frameB >= 0 && frameB <= length)
							checkBarrier(
									GameCanvas.bumpShapes[objIndex][frameB],
									mirror, sweepLo, sweepHi, halfWidth);
					} else if (kindBits == 16384 && (type == 0 || type == 1)) {
						int kindIdx = GameCanvas.extraKind[objIndex]
								& 0xff;
						short objX = GameCanvas.extraOffset[objIndex];
						short effectW = GameCanvas.effectWidth[kindIdx];
						short effectLen = GameCanvas.effectLength[kindIdx];
						boolean hit = false;
						if ((z - halfWidth < effectLen)
								&& rangesOverlap(x - halfWidth, x + halfWidth,
										objX - (effectW >> 1), objX + (effectW >> 1)))
							hit = true;
						if (hit) {
							if ((GameCanvas.effectKind[kindIdx] & 1) != 0)
								applyJump(
										(GameCanvas.effectParams[kindIdx][0] << 12)
												/ 1000,
										GameCanvas.effectParams[kindIdx][1]);
							else if ((GameCanvas.effectKind[kindIdx] & 2) != 0) {
								startBoost(true, true);
							} else if ((GameCanvas.effectKind[kindIdx] & 0x20) != 0
									&& type == 0) {
								startBoost(true, true);
							}
						}
					} else if ((kindBits == 12288 || kindBits == 24576)
							&& (type == 0 || type == 1 || (type == 2 && kindBits != 24576))
							&& GameCanvas.propTimer[slot] == 0
							&& (GameCanvas.propType[slot] & 0x8000) == 0) {
						int kindIdx = GameCanvas.extraKind[objIndex]
								& 0xff;
						short objX = GameCanvas.extraOffset[objIndex];
						if (GameCanvas.barrierHeight[kindIdx] >= 0) {
							int itemSize = GameCanvas.barrierSize[kindIdx];
							short itemFlagsVal;
							if (this.z - this.drive <= itemSize >> 1
									&& ((itemFlagsVal = GameCanvas.barrierFlags[kindIdx]) & 1) != 0
									&& rangesOverlap(this.x - halfWidth, this.x
											+ halfWidth, objX
											- (itemSize >> 1), objX
											+ (itemSize >> 1))) {
								// Kind 0x6000 only gives an item when none is held or pending; a
								// timer of 4 makes tickCharge roll it a few ticks later.
								if (kindBits == 24576) {
									if (command != -1 || commandTimer > 0)
										continue;
									commandTimer = 4;
								}
								// Flag bit 2 marks a prop that is used up: with 0x20 it returns
								// after 12288, otherwise bit 0x8000 marks it gone for good.
								if ((itemFlagsVal & 2) != 0) {
									if ((itemFlagsVal & 0x20) != 0)
										GameCanvas.propTimer[slot] = 12288;
									else
										GameCanvas.propType[slot] |= 0xffff8000;
								}
								// Other props are solid and push the racer to the side away from
								// the road's centre.
								if ((itemFlagsVal & 2) == 0) {
									int dir;
									if (objX >= 0) {
										this.x = objX - (itemSize >> 1) - halfWidth;
										dir = 2;
									} else {
										this.x = objX + (itemSize >> 1) + halfWidth;
										dir = 1;
									}
									setAction(4, dir);
								}
							}
						}
					}
				}
			}
		}
	}

	private void clearAction() {
		action = 0;
		actionTimer = 0;
		actionSide = 0;
	}

	/**
	 * Projects the position through screen slice slot; depth 0 or less means nothing is drawn and
	 * false is returned. The result is centred on 64, 47, and height raises the sprite with the
	 * same scale.
	 */
	final boolean projectSprite(int slot) {
		int depth;
		if ((depth = (GameCanvas.sliceDY[slot] * z >> 12)
				+ GameCanvas.sliceY[slot]) <= 0)
			return false;
		int sx = (GameCanvas.sliceDX[slot] * z >> 12) + this.x
				+ GameCanvas.sliceX[slot];
		int sy = (GameCanvas.sliceDZ[slot] * z >> 12)
				+ GameCanvas.sliceZ[slot];
		int scale = GameCanvas.projectionScale / depth;
		int px = 64 + (sx * scale >> 12);
		int baseY = 47 - (sy * scale >> 12);
		int py;
		if (this.height == 0)
			py = baseY;
		else
			py = 47 - ((sy + this.height) * scale >> 12);
		int pscale = 4505600 / depth;
		screenX = px;
		screenY = py;
		screenScale = pscale;
		screenDepth = scale;
		return true;
	}

	/**
	 * Frame = frames * (elapsed * rate >> 12) >> 12, clamped to the last frame; returns true when
	 * clamped. Rate 16384 with elapsed 512 gives 2048, half the frames.
	 */
	private static boolean drawAnimFrame(Sprite sprite, int entry, int posX,
			int posY, int elapsed, int rate) {
		boolean clipped = false;
		int maxIndex;
		int index;
		if ((index = (maxIndex = sprite.getEntryFrameCount(entry)) * (elapsed * rate >> 12) >> 12) > maxIndex - 1) {
			index = maxIndex - 1;
			clipped = true;
		}
		sprite.drawEntry(GameCanvas.canvasGraphics, entry, index, posX, posY, 0, 0, 0);
		return clipped;
	}

	/**
	 * Frame is lean + 3 (0 to 5), 0 when braking straight, 6 during a landing bounce; a fall draws
	 * only its own effect. Overlays follow the kart in draw order.
	 */
	final void drawKart() {
		int timer = actionTimer;
		int drawX = screenX + offsetX;
		int drawY = screenY + offsetY;
		int frame;
		if (lean == 0 && (flags & 1) != 0)
			frame = 0;
		else
			frame = lean + 3;
		if (drawStunEffect(drawX, drawY))
			return;
		if ((flags & 0x20) != 0 && lean == 0)
			frame = 6;
		drawKartSprite(pickFrame(frame), drawX, drawY, timer);
		if (action != 0)
			drawActionIcon(drawX, drawY);
		drawChargeIcon(drawX, drawY);
		if (speed > 0 && action == 0 && itemType != 4) {
			drawSkid(drawX, drawY);
			clearHint();
		}
		if (speed > 0 && itemType != 4)
			drawEffect(drawX, drawY);
	}

	private void drawActionIcon(int x, int y) {
		int frame = -1;
		if ((flags & 2) != 0 || (flags & 0x10) != 0)
			return;
		// Side bumps and actions 7 and 9 share frame 5 of sheet 6; action 11 uses frame 6.
		if (actionSide == 1)
			frame = 5;
		if (actionSide == 2)
			frame = 5;
		if (action == 7 || action == 9)
			frame = 5;
		if (action == 11)
			frame = 6;
		if (frame >= 0)
			drawAnimFrame(GameCanvas.spriteTable[6], frame, x, y,
					GameCanvas.actionDuration[action] - actionTimer,
					GameCanvas.actionRate[action]);
	}

	/**
	 * Two layers, body then driver; effect 2 swaps the driver for GameCanvas.disguiseSpriteId.
	 * Outside an action the animation loops every 1024 of totalTime, since 1024 * 16384 >> 12 is
	 * 4096.
	 */
	private void drawKartSprite(int frame, int x, int y, int timer) {
		if (itemType == 4) {
			drawSpinEffect(x, y);
			return;
		}
		int spriteId = spriteIds[1];
		if (itemType == 2)
			spriteId = GameCanvas.disguiseSpriteId;
		if (actionTimer > 0) {
			drawAnimFrame(GameCanvas.spriteTable[spriteIds[0]], frame, x, y,
					GameCanvas.actionDuration[action] - timer,
					GameCanvas.actionRate[action]);
			drawAnimFrame(GameCanvas.spriteTable[spriteId], frame, x, y,
					GameCanvas.actionDuration[action] - timer,
					GameCanvas.actionRate[action]);
		} else {
			int phase = (int) (GameCanvas.totalTime % 1024L);
			drawAnimFrame(GameCanvas.spriteTable[spriteIds[0]], frame, x, y, 1024 - phase,
					16384);
			drawAnimFrame(GameCanvas.spriteTable[spriteId], frame, x, y, 1024 - phase,
					16384);
		}
	}

	private void drawSpinEffect(int x, int y) {
		int spin = lean;
		// + binds before >>, so (spin + spin) >> 1 is lean and the entry runs 0 to 4; 819 * 20485
		// >> 12 is about 4096, so one loop per 819 of itemTimer.
		drawAnimFrame(GameCanvas.spriteTable[12], 2 + (spin + spin >> 1), x, y,
				itemTimer % 819, 20485);
	}

	/**
	 * Returns true during a fall so drawKart draws nothing else: stage 0 cycles four frames of
	 * sheet 7, stage 3 flashes the kart every other frame, and stages 1 and 2 show nothing.
	 */
	private boolean drawStunEffect(int x, int y) {
		if ((flags & 0x10) == 0)
			return false;
		int stageIdx;
		if ((stageIdx = stage) == 0) {
			GameCanvas.spriteTable[7].drawEntry(GameCanvas.canvasGraphics, 0,
					GameCanvas.frameCount & 3, x, y, 0, 0, 0);
		}
		if (stageIdx == 3 && GameCanvas.frameCount % 2 == 0)
			drawKartSprite(3, x, y, 0);
		return true;
	}

	private boolean drawSkid(int x, int y) {
		// Airborne or falling racers show no skid unless flag 0x80 is set; the skid is drawn only
		// at full lean.
		boolean canSkid = !((flags & 0x12) != 0 && (flags & 0x80) == 0);
		if (speed > 0 && canSkid) {
			if (Math.abs(lean) == 2) {
				drawSkidSprite(x, y);
				return false;
			} else
				return true;
		}
		return false;
	}

	private void drawSkidSprite(int x, int y) {
		int id = (lean > 0) ? 4 : 3;
		GameCanvas.spriteTable[6].drawEntry(GameCanvas.canvasGraphics, id,
				GameCanvas.frameCount & 1, x, y, 0, 0, 0);
	}

	/**
	 * Boost flame needs the countdown over, over 1228 of boost at level 2 and no action; full lean
	 * is excluded, so entry 1 + lean runs 0 to 2.
	 */
	private void drawEffect(int x, int y) {
		if (!GameCanvas.countdownDone
				|| ((Math.abs(lean) == 2) && boostTimer > 1228))
			return;
		if (boostTimer <= 1228 || speedIndex != 2 || action != 0)
			return;
		sprite.drawEntry(GameCanvas.canvasGraphics, 1 + lean, 0, x, y, 0, 0, 0);
	}

	/**
	 * 1638 * 10242 >> 12 is about 4096, so the effect 1 overlay loops once per 1638 of itemTimer.
	 */
	private void drawChargeIcon(int x, int y) {
		if (itemType == 1)
			drawAnimFrame(GameCanvas.spriteTable[13], 0, x, y, itemTimer % 1638,
					10242);
	}

	/**
	 * animPhase flips between two values each AI frame, shaking the sprite by one pixel; scale is
	 * capped at 4096. The boost flame halves its scale on even timer ticks to flicker.
	 */
	final void drawAiKart() {
		int timer = actionTimer;
		int sx = screenX;
		int sy = screenY + animPhase;
		int scale = Math.min(screenScale, 4096);
		if ((flags & 0x10) == 0)
			drawSpritePair(spriteSlots[0], spriteSlots[1], 0, scale, sx, sy, 0);
		if (action == 7) {
			drawAnimFrame(GameCanvas.spriteTable[6], 5, sx, sy,
					GameCanvas.actionDuration[action] - timer,
					GameCanvas.actionRate[action]);
		} else if (action == 11) {
			drawAnimFrame(GameCanvas.spriteTable[6], 6, sx, sy,
					GameCanvas.actionDuration[action] - timer,
					GameCanvas.actionRate[action]);
		}
		if ((flags & 0x10) == 0)
			drawChargeIcon(sx, sy);
		if (boostTimer > 1228 && speedIndex == 2
				&& action == 0) {
			if ((GameCanvas.timerTicks & 1) == 0)
				scale >>= 1;
			GameCanvas.drawSprite(2, 0, scale, sx, sy, 0);
		}
	}

	private void drawSpritePair(int kartSlot, int driverSlot, int frame, int scale, int x,
			int y, int flip) {
		if (itemType == 4) {
			GameCanvas.drawSprite(7, 0, scale, x, y, 0);
			return;
		}
		if (this.itemTimer > 0 && this.itemType == 2)
			driverSlot = 4;
		byte offset = 0;
		// Mirrored drawing splits body and driver by a size read at the scaled length; drawAiKart
		// passes flip 0.
		if (flip == 1) {
			int length = GameCanvas.scaledPixels[kartSlot][frame].length;
			scale = Math.min(scale, 4096);
			offset = GameCanvas.scaledSizes[kartSlot][frame][((length * scale - 1) >> 12) + 1];
		}
		GameCanvas.drawSprite(kartSlot, frame, scale, x, y - offset, flip);
		GameCanvas.drawSprite(driverSlot, frame, scale, x, y + offset, flip);
	}

	final void drawItem() {
		int sx = this.screenX;
		int sy = this.screenY;
		int scale = this.screenScale;
		int kind = 0;
		int group = 1;
		boolean flash = false;
		// Commands 105 to 107 use sheet 5: a 105 object shows frame 0 while returning or orbiting
		// on the owner's left (the owner's x is larger), frame 1 otherwise.
		if (this.command == 105) {
			kind = (this.state == 2 && GameCanvas.karts[index].x > this.x)
					|| state == 6 ? 0 : 1;
			group = 5;
		}
		if (this.command == 106) {
			kind = 2;
			group = 5;
		}
		if (this.command == 107) {
			kind = 3;
			group = 5;
		}
		if (this.command == 1) {
			kind = 0;
			// A travelling command-1 object gets a flashing overlay from sheet 10, which is also
			// stored in the sprite field.
			if (this.state == 0)
				flash = true;
		}
		if (this.command == 101)
			kind = 1;
		if (this.action == 7) {
			drawAnimFrame(GameCanvas.spriteTable[6], 5, sx, sy,
					GameCanvas.actionDuration[this.action] - this.actionTimer,
					GameCanvas.actionRate[this.action]);
		} else {
			GameCanvas.drawSprite(group, kind, scale, sx, sy, 0);
			if (flash) {
				scale = Math.min(scale, 4096);
				this.sprite = GameCanvas.spriteTable[10];
				this.sprite.drawEntry(GameCanvas.canvasGraphics, 2,
						GameCanvas.frameCount & 1, sx, sy, 0, 0, 0);
			}
		}
	}

	/**
	 * The road ends at trackWidth; a kart counts as off it when its centre is more than half its
	 * width beyond.
	 */
	private int roadLimit() {
		return GameCanvas.trackWidth - (width >> 1);
	}

	private boolean isOffTrack() {
		int limit = roadLimit();
		if (x > limit || x < -limit)
			return true;
		else
			return false;
	}

	/**
	 * Terrain flag 2 marks a drop on the right, 4 on the left, with the edge at objScale; an edge
	 * of 0 makes the whole segment a drop. The kart falls only once its whole width is past the
	 * edge.
	 */
	private boolean isOverDrop() {
		boolean result = false;
		byte terrain = GameCanvas.segmentType[track];
		short terrainBits;
		if (((terrainBits = GameCanvas.objFlags[terrain]) & 2) != 0
				|| (terrainBits & 4) != 0) {
			short wall = GameCanvas.objScale[terrain];
			int half = this.width >> 1;
			if (wall == 0)
				return true;
			int limit = wall + half;
			if (x > limit && (terrainBits & 2) != 0)
				result = true;
			if (x < -limit && (terrainBits & 4) != 0)
				result = true;
		}
		return result;
	}

	/**
	 * Skipped during reactions, jumps and falls. A fall cancels boost and speed, throws away the
	 * held item, drops orbiting objects and ends effect 4.
	 */
	final void checkGround() {
		if (action != 0 || (flags & 2) != 0)
			return;
		if ((flags & 0x10) != 0)
			return;
		if (isOffTrack())
			flags |= 4;
		else
			flags &= ~4;
		if (isOverDrop())
			if ((flags & 0x10) == 0) {
				startFall();
				this.boostTimer = 0;
				this.boosting = false;
				this.speed = 0;
				this.command = -1;
				this.commandCount = 0;
				dropOrbitingItems();
				if (itemType == 4)
					clearItemAction();
			}
	}

	private void startFall() {
		lean = 0;
		flags |= 0x10;
		stage = 0;
		// stageStartOffset is how far forward the landing point is; see computeStartOffset.
		stageTimer = GameCanvas.fallStageTimes[stage];
		stageStartX = x;
		stageStartOffset = computeStartOffset();
	}

	/**
	 * Counts stages down; when stage 3 ends the racer is reset to x 0 and loses its item. During
	 * stage 2 x eases linearly from stageStartX to 0 and the racer moves stageStartOffset forward
	 * in proportion to dt.
	 */
	private void tickStage(int dt) {
		if (stageTimer == 0) {
			if (stage + 1 == 4) {
				flags &= ~0x10;
				reset(track, z, 0, true);
			} else {
				stage++;
				stageTimer = GameCanvas.fallStageTimes[stage];
			}
		} else {
			if (stage == 2) {
				x = stageStartX * stageTimer
						/ GameCanvas.fallStageTimes[stage];
				moveTrack(stageStartOffset * dt
						/ GameCanvas.fallStageTimes[stage]);
			}
			stageTimer = Math.max(0, stageTimer - dt);
		}
	}

	/**
	 * drive becomes the gap from the previous depth, so that value is 0 only if prevZ matches the
	 * new depth.
	 */
	final void placeKart(int newTrack, int newZ, int distance) {
		track = newTrack;
		z = newZ;
		moveTrack(distance);
		drive = z - prevZ;
	}

	/**
	 * Returns a lateral velocity that, held for dt, covers the step toward targetX, at most
	 * maxStep per 4096 of time. maxStep 400 and dt 2048 give a limit of 200; a gap of 50 returns
	 * 100, and 100 * 2048 >> 12 is 50.
	 */
	private int steerTowards(int targetX, int maxStep, int dt) {
		if (dt == 0)
			return 0;
		int limit = maxStep * dt >> 12;
		if (Math.abs(x - targetX) < 0)
			return 0;

		int step;
		if (x < targetX) {
			if (targetX - x > limit)
				step = limit;
			else
				step = targetX - x;
		} else {
			if (x - targetX > limit)
				step = -limit;
			else
				step = -(x - targetX);
		}
		return (step << 12) / dt;
	}

	/**
	 * AI frame: a fall only runs its stages; otherwise AI choices, speed limit, steering toward
	 * computeTarget, then updateMotion without curve drift.
	 */
	final void moveAlongPath(int dt) {
		if ((flags & 0x10) != 0) {
			tickStage(dt);
			return;
		}
		// A freshly reset AI (state -1) starts with no goal.
		if (state == -1)
			state = 0;
		updateAi(dt);
		updateSpeedLimit();
		turnSpeed = steerTowards(computeTarget(), params[4], dt);
		// Late in the countdown the AI always takes the start boost.
		if (!GameCanvas.countdownDone && GameCanvas.countdownTime >= 13520)
			startBoost(false, true);
		updateMotion(dt, turnSpeed, false);
		animPhase ^= 0xffffffff;
	}

	/**
	 * Wait times in milliseconds turned to the 4096 scale: difficulty 2 gives 9000 ms, or 36864,
	 * and a follow limit of 4000 ms, or 16384. Difficulty 5 and up reaches the 3000 ms floor,
	 * 12288.
	 */
	final void initParams() {
		this.pathIds = new short[15];
		this.pathTracks = new byte[15];
		this.pathZ = new short[15];
		this.pathX = new short[15];
		this.pathWidths = new int[15];
		this.pathKinds = new byte[15];
		this.targetPathId = this.targetPathIndex = -1000;
		this.passing = false;
		aiMaxTimer = (Math.max(3000, (13000 - difficulty
				* 2000))
				<< 12) / 1000;
		aiTimer = aiMaxTimer;
		aiTimeLimit = (difficulty * 2000 << 12) / 1000;
		aiTimeAccum = 0;
		state = 0;
		aheadKart = -1;
		nearestKart = 0;
		nearestPad = -1;
		wobble = -99;
	}

	/**
	 * Rebuilds the path list: karts first, then props from four segments behind to three ahead,
	 * then other owners' pool objects. Karts come first, so with many of them the 14-entry cap
	 * drops props. The goal's index is found again, and a lost goal clears the state.
	 */
	private void scanPath() {
		this.pathCount = 0;
		int end = wrapIndex(this.track, 4);
		this.nearestKart = 0;
		this.nearestPad = -1;
		scanKarts();
		int cursor;
		int start = cursor = wrapIndex(this.track, -4);
		do {
			scanTrackItems(cursor);
		} while ((cursor = wrapIndex(cursor, 1)) != end);
		for (int i = 0; i < GameCanvas.items.length; i++) {
			Kart other;
			if ((other = GameCanvas.items[i]).active
					&& other.index != index
					&& GameCanvas.sameBand(other.track, start, end))
				addPathEntry(-3000 - i, other.track, other.z,
						other.x, other.width,
						(short) 2);
		}
		targetPathIndex = findPathIndex(targetPathId);
		if (targetPathIndex == -1000
				&& state != 0)
			clearAhead();
	}

	/**
	 * Adds every other kart within four segments, and slot 0 wherever it is, with id -1 - i and
	 * kind 4.
	 */
	private void scanKarts() {
		int lo = wrapIndex(track, -4);
		int hi = wrapIndex(track, 4);
		for (int i = 0; i < GameCanvas.karts.length; i++) {
			Kart other;
			if ((other = GameCanvas.karts[i]) == this)
				continue;
			if (GameCanvas.sameBand(other.track, lo, hi) || i == 0) {
				addPathEntry(-1 - i, other.track, other.z, other.x,
						other.width,
						(short) 4);
			}
		}
	}

	/**
	 * Adds ready pickups (kind 0), jump or boost pads (kind 1) and other strips (kind 2) at depth
	 * 0 of the segment, with width from the prop tables. An exception while reading the tables
	 * ends this segment's scan silently.
	 */
	private void scanTrackItems(int segment) {
		int kindCode = 3;
		try {
			int first = GameCanvas.propData[segment] & 0x7ff;
			int count = GameCanvas.propData[segment] >> 11;
			for (int slot = first; slot < first + count; slot++) {
				int objKind;
				if (GameCanvas.propType[slot] != 0
						&& ((objKind = (GameCanvas.propType[slot] & 0x7000)) == 16384 || (objKind == 24576 && GameCanvas.propTimer[slot] <= 0))) {
					int objIdx = GameCanvas.propType[slot] & 0x7ff;
					int kindIdx = GameCanvas.extraKind[objIdx]
							& 0xff;
					short objX = GameCanvas.extraOffset[objIdx];
					if (objKind == 24576)
						kindCode = 0;
					int size;
					if (objKind == 16384) {
						if (((GameCanvas.effectKind[kindIdx]
								& 2) == 0)
								&& ((GameCanvas.effectKind[kindIdx]
										& 1) == 0))
							kindCode = 2;
						else
							kindCode = 1;
						size = GameCanvas.effectWidth[kindIdx];
					} else
						size = GameCanvas.barrierSize[kindIdx];
					addPathEntry(slot, segment, 0, objX, size,
							(short) kindCode);
				}
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Ignores entries past 14. cost is positive when the entry lies ahead; the nearest kart is
	 * kept by absolute distance and the nearest pad by lowest value.
	 */
	private void addPathEntry(int id, int entryTrack, int entryZ, int entryX,
			int entryWidth, short kind) {
		if (this.pathCount < 14) {
			this.pathIds[this.pathCount] = (short) id;
			this.pathTracks[this.pathCount] = (byte) entryTrack;
			this.pathZ[this.pathCount] = (short) entryZ;
			this.pathX[this.pathCount] = (short) entryX;
			this.pathWidths[this.pathCount] = entryWidth;
			this.pathKinds[this.pathCount] = (byte) kind;
			int cost = relativeOffset(entryTrack, entryZ, this.track, this.z);
			if ((kind == 4 || kind == 5)
					&& (Math.abs(cost) < Math.abs(nearestKart) || nearestKart == 0))
				this.nearestKart = cost;
			if (kind == 1 && (cost < this.nearestPad || this.nearestPad < 0))
				this.nearestPad = cost;
			this.pathCount++;
		}
	}

	private int pathCost(int i) {
		return relativeOffset(this.pathTracks[i], this.pathZ[i], this.track,
				this.z);
	}

	/**
	 * -1000 means the id is not in the current list.
	 */
	private short findPathIndex(int id) {
		for (short s = 0; s < this.pathCount; s = (short) (s + 1)) {
			if (this.pathIds[s] == id)
				return s;
		}
		return -1000;
	}

	/**
	 * A goal missing from the list sends the AI back to state 0 with no kart to follow.
	 */
	private void setAheadTarget(int id, int offset, int tgt) {
		this.targetPathId = (short) id;
		this.targetPathIndex = findPathIndex(this.targetPathId);
		this.aheadOffset = offset;
		this.aheadTarget = tgt;
		if (this.targetPathIndex == -1000) {
			this.state = 0;
			this.aheadKart = -1;
		}
	}

	/**
	 * The AI wait restarts only once following has gone on past its limit; the goal is cleared
	 * either way.
	 */
	private void clearAhead() {
		if (this.aiTimeAccum > this.aiTimeLimit) {
			this.aiTimer = this.aiMaxTimer;
			this.aiTimeAccum = 0;
			this.state = 0;
			this.aheadKart = -1;
		}
		setAheadTarget(-1000, 0, 0);
	}

	/**
	 * Checks strips and pooled objects within 1024 ahead against the current aim: one overlapping
	 * the aim moves it past the entry's far side, one whose left edge falls inside the aim moves
	 * it past the near side. The aim is worked out again after each change, so later entries see
	 * the new aim.
	 */
	private void checkAhead() {
		int aim = computeTarget();
		int half = this.width >> 1;
		int prevState = this.state;
		if (this.state == 1 && !this.passing)
			clearAhead();
		for (int i = 0; i < this.pathCount; i++) {
			int pathDist;
			if ((pathDist = pathCost(i)) < 0 || pathDist > 1024
					|| this.pathKinds[i] == 1 || this.pathKinds[i] == 0
					|| this.pathKinds[i] == 3 || this.pathKinds[i] == 4)
				continue;
			if ((aim + half) > this.pathX[i]
					&& (aim - half) <= (this.pathX[i] + this.pathWidths[i])) {
				setAheadTarget(this.pathIds[i], half + this.pathWidths[i],
						-128);
				this.state = 1;
				aim = computeTarget();
			}
			if ((aim - half) < this.pathX[i] && (aim + half) >= this.pathX[i]) {
				setAheadTarget(this.pathIds[i], -this.width - half, -128);
				this.state = 1;
				aim = computeTarget();
			}
		}
		if (prevState == 1 && this.state == 0)
			clearAhead();
	}

	/**
	 * Goes for the pad or ready pickup within 1024 ahead that is laterally nearest, aiming to
	 * centre on it.
	 */
	private void chooseTarget() {
		int best = -1;
		int bestDist = 9999999;
		ResourceReader.randomRange(0, 3);
		// While already in state 2 no new search is made; the goal is dropped when its id is
		// negative or its prop timer is not positive, unless it is still ahead.
		if (this.state == 2
				&& (this.targetPathId < 0 || GameCanvas.propTimer[this.targetPathId] <= 0)) {
			if (!this.passing)
				clearAhead();
			return;
		}
		for (int i = 0; i < this.pathCount; i++) {
			int pathDist;
			if ((pathDist = pathCost(i)) < 0 || pathDist > 1024
					|| (this.pathKinds[i] != 1 && (this.pathKinds[i] != 0 || GameCanvas.propTimer[this.pathIds[i]] > 0)))
				continue;
			int ahead;
			if (Math.abs(ahead = getPathX(i) + this.aheadOffset
					- this.x) < bestDist) {
				bestDist = Math.abs(ahead);
				best = i;
			}
		}
		if (best >= 0) {
			setAheadTarget(this.pathIds[best], (this.pathWidths[best] >> 1)
					- (this.width >> 1), 0);
			this.state = 2;
		}
	}

	private int getPathX(int i) {
		return this.pathX[i];
	}

	/**
	 * Half-width of the usable road: a drop segment's edge, otherwise half of trackWidth.
	 */
	private static int getTrackWidth(int trackIdx) {
		byte terrain = GameCanvas.segmentType[trackIdx];
		short terrainBits;
		if (((terrainBits = GameCanvas.objFlags[terrain]) & 2) != 0
				|| (terrainBits & 4) != 0)
			return GameCanvas.objScale[terrain];
		else
			return GameCanvas.trackWidth >> 1;
	}

	/**
	 * Limits the aim to the narrowest of this segment and the next two. An aim outside it is
	 * swapped for a random lane that is kept until the aim is inside again: limit 200 with lane -1
	 * aims at -100.
	 */
	private int computeTarget() {
		int limit = getTrackWidth(this.track);
		for (int i = 1; i <= 2; i++) {
			int candidate;
			if ((candidate = getTrackWidth(wrapIndex(this.track, i))) < limit)
				limit = candidate;
		}
		int aim;
		if (this.targetPathIndex == -1000)
			aim = this.x;
		else
			aim = getPathX(this.targetPathIndex) + this.aheadOffset;
		if (aim <= limit && aim >= -limit) {
			wobble = -99;
		} else {
			// off the narrowest lane: pick a random lane once and keep it
			if (this.wobble == -99)
				this.wobble = (byte) (ResourceReader.randomRange(0, 4) - 2);
			aim = (limit >> 1) * this.wobble;
		}
		return aim;
	}

	/**
	 * Nearest AI racer (type 1) ahead in the ranking, or -1.
	 */
	private static int findPrevAi(int rankIdx) {
		Kart karts[] = GameCanvas.karts;
		while (rankIdx - 1 >= 0) {
			if (karts[GameCanvas.rankOrder[rankIdx - 1]].type == 1)
				return GameCanvas.rankOrder[rankIdx - 1];
			rankIdx--;
		}
		return -1;
	}

	/**
	 * Catch-up rules. A clean leading player more than 3584 ahead of second, and at least as fast,
	 * is matched. A last-placed player more than 1024 behind the next kart halves the speed. The
	 * nearest AI ahead halves it within 1024 and adds half beyond 2048: 20000 becomes 10000 or
	 * 30000.
	 */
	private int computeSpeedLimit() {
		Kart player = GameCanvas.player;
		int[] order = GameCanvas.rankOrder;
		Kart[] karts = GameCanvas.karts;
		if ((player.rank == 0) && (player.action == 0)
				&& (player.targetSpeed >= this.targetSpeed)
				&& Math.abs(offsetBetween(player, karts[order[player.rank + 1]])) > 3584)
			return player.targetSpeed;
		if ((player.rank == karts.length - 1)
				&& Math.abs(offsetBetween(karts[order[player.rank - 1]], player)) > 1024)
			return (64 * this.targetSpeed) >> 7;
		int leader;
		if ((leader = findPrevAi(this.rank)) != -1
				&& karts[leader].action == 0) {
			int abs;
			if ((abs = Math.abs(offsetBetween(karts[leader], this))) < 1024)
				return (64 * this.targetSpeed)
						>> 7;
			else if (abs > 2048)
				return (192 * this.targetSpeed)
						>> 7;
		}
		return this.targetSpeed;
	}

	/**
	 * Sets the AI target speed from its goal. A followed kart within half range sets the speed and
	 * skips the catch-up rules; a goal behind aheadTarget brings the AI to a stop. Any other path
	 * ends in computeSpeedLimit, which starts from the target set here.
	 */
	private void updateSpeedLimit() {
		if (this.speedIndex == -1 || this.boostTimer <= 0)
			this.speedIndex = 0;
		applySpeedLimit();
		if (this.targetPathIndex != -1000
				&& action != 3) {
			int cost = pathCost(this.targetPathIndex);
			this.passing = cost > 0;
			if (Math.abs(cost) < this.rangeLimit >> 1 && this.state == 3) {
				this.targetSpeed = GameCanvas.karts[this.aheadKart].speed;
				return;
			}
			if (cost > this.aheadTarget && this.speedIndex == -1)
				this.speedIndex = 0;
			// While following, the AI snaps its depth onto the followed kart.
			if (this.state == 3 && Math.abs(cost) < this.rangeLimit >> 1) {
				moveTrack(cost);
				cost = 0;
			}
			if (cost < this.aheadTarget && this.speedIndex == 0) {
				this.targetSpeed = 0;
				this.speedIndex = -1;
			}
		}
		if (this.speed < this.speedLimits[1] && this.speedIndex < 0) {
			this.speedIndex = 0;
			this.targetSpeed = this.speedLimits[this.speedIndex + 1];
		}
		this.targetSpeed = computeSpeedLimit();
	}

	/**
	 * Waits for the AI timer, launches orbiting objects first, and needs a held use. Only command
	 * 103 is held back, while the AI is more than one segment behind the player or more than seven
	 * ahead.
	 */
	private void tryUseCommand() {
		if (this.aiTimer > 0 || launchOrbitingItems() || this.commandCount <= 0)
			return;
		int delta;
		if (this.command >= 5
				&& this.command != 104
				&& this.command != 101
				&& this.command == 103
				&& ((delta = trackDelta(this.track, GameCanvas.player.track)) < -1 || delta > 7))
			return;
		useCommand();
	}

	/**
	 * Once the wait is over and the player is at most 1024 ahead: with the player level or behind,
	 * follow the first kart entry within half range; with the player ahead, steer 400 beside the
	 * first path entry. aheadKart comes from the id: -3 gives 2.
	 */
	private void updateAiTimer(int dt) {
		int idx = 0;
		if (this.aiTimer > 0)
			this.aiTimer -= dt;
		else {
			int relative;
			if ((relative = relativeOffset(GameCanvas.player.track,
					GameCanvas.player.z, this.track, this.z)) <= 1024) {
				if (relative <= 0) {
					while (idx < this.pathCount
							&& this.pathKinds[idx] == 4) {
						if (Math.abs(pathCost(idx)) < this.rangeLimit >> 1) {
							this.aheadKart = Math.abs(this.pathIds[idx] + 1);
							setAheadTarget(this.pathIds[idx],
									this.width >> 1, this.rangeLimit >> 1);
							this.state = 3;
							break;
						}
						idx++;
					}
				} else {
					this.state = 1;
					setAheadTarget(this.pathIds[0], 400, 0);
				}
				// Following ends once its time passes the limit or the AI is boosting.
				if (this.state == 3) {
					if (this.aiTimeAccum > this.aiTimeLimit || this.boostTimer > 0)
						clearAhead();
					this.aiTimeAccum += dt;
				}
			}
		}
	}

	/**
	 * Runs only after the countdown, in order: rescan, follow and wait logic, avoidance, goal
	 * choice, then item use when no roll is pending and the shared cooldown is 0.
	 */
	private void updateAi(int dt) {
		if (GameCanvas.countdownDone) {
			scanPath();
			updateAiTimer(dt);
			checkAhead();
			chooseTarget();
			if (this.commandTimer == 0 && GameCanvas.itemUseCooldown == 0)
				tryUseCommand();
		}
	}

	/**
	 * Puts the instance at a position with no motion, action, boost or item effect; state and
	 * target become -1. clear also throws away the held item and any pending roll.
	 */
	final void reset(int newTrack, int newZ, int newX, boolean clear) {
		this.x = newX;
		this.prevX = this.x;
		this.track = newTrack;
		this.prevTrack = this.track;
		this.z = newZ;
		this.prevZ = this.z;
		this.height = 0;
		this.jumpDuration = 0;
		this.jumpTime = 0;
		this.speed = 0;
		this.accel = 0;
		this.drive = 0;
		this.flags = 0;
		this.speedIndex = 0;
		this.targetSpeed = this.speedLimits[this.speedIndex + 1];
		clearAction();
		this.slip = 0;
		this.lean = 0;
		this.offsetX = this.offsetY = 0;
		this.animPhase = ResourceReader.randomRange(0, 1);
		this.state = -1;
		this.target = -1;
		this.boostTimer = 0;
		this.boosting = false;
		if (clear) {
			this.command = -1;
			this.commandTimer = 0;
			this.commandCount = 0;
			this.savedCommand = -1;
		}
		clearItemAction();
		if (this.type == 0)
			GameCanvas.steerPressTimes[1] = GameCanvas.steerPressTimes[0] = GameCanvas.frameStartTime;
	}

	/**
	 * After this the instance's arrays are null, so update and draw methods must not run on it.
	 */
	final void releaseAssets() {
		this.accels = this.speedLimits = null;
		this.params = null;
		this.lapTimes = null;
		this.sprite = null;
		this.pathIds = null;
		this.pathTracks = null;
		this.pathZ = this.pathX = null;
		this.pathWidths = null;
		this.pathKinds = null;
	}

	/**
	 * Player frame. A fall only runs its stages; after the last lap the kart coasts at half base
	 * speed steering toward the centre; a wall reaction (action 4) coasts without steering.
	 */
	final void moveInput(int dt) {
		int steer;
		if ((flags & 0x10) != 0) {
			tickStage(dt);
			return;
		}
		if (commandTimer <= 0)
			this.dampened = false;
		if (this.lap > GameCanvas.lastLap) {
			this.speed = this.speedLimits[1] >> 1;
			this.lean = 0;
			updateMotion(dt, -this.x, false);
			return;
		}
		if (action == 4) {
			updateMotion(dt, 0, false);
			return;
		}
		// Pressing key 5 in the countdown window 10648 to 13720 gives a start boost.
		if (!GameCanvas.countdownDone
				&& GameCanvas.keyStates[5] > 0
				&& GameCanvas.countdownTime >= 10648
				&& GameCanvas.countdownTime <= 13720
				&& GameCanvas.keyStates[5] == 1)
			startBoost(true, true);
		steer = 0;
		if (GameCanvas.countdownDone && action == 0) {
			// Lean divides slip by this rate, half of params[2] scaled to thousandths; the side
			// hops use 100.
			int rate = (this.params[2] >> 1) * 1000 >> 12;
			boolean pressed = false;
			// Keys 3 and 4 steer once held past the first frame, or at once while airborne and not
			// drifting; the first frame only records the press time.
			if (GameCanvas.keyStates[3] > 0) {
				pressed = true;
				if (GameCanvas.keyStates[3] > 1)
					steer = -this.turnSpeed;
				if ((flags & 2) != 0 && (flags & 8) == 0)
					steer = -this.turnSpeed;
				else if (GameCanvas.keyStates[3] == 1)
					GameCanvas.steerPressTimes[0] = GameCanvas.frameStartTime;
			} else if (GameCanvas.keyStates[4] > 0) {
				pressed = true;
				if (GameCanvas.keyStates[4] > 1)
					steer = this.turnSpeed;
				if ((flags & 2) != 0 && (flags & 8) == 0)
					steer = this.turnSpeed;
				else if (GameCanvas.keyStates[4] == 1)
					GameCanvas.steerPressTimes[1] = GameCanvas.frameStartTime;
			} else if (GameCanvas.keyStates[7] > 1) {
				pressed = true;
				steer = -this.turnSpeed;
				rate = 100;
				flags |= 0x200;
				if ((flags & 2) == 0
						&& (flags & 8) == 0) {
					startJump(100, 1638);
					flags |= 0x100;
				}
			} else if (GameCanvas.keyStates[8] > 1) {
				pressed = true;
				steer = this.turnSpeed;
				rate = 100;
				flags |= 0x200;
				if ((flags & 2) == 0
						&& (flags & 8) == 0) {
					startJump(100, 1638);
					flags |= 0x100;
				}
			}
			this.lean = slip / rate;
			this.lean = Math.min(Math.max(lean, -2), 2);
			if ((GameCanvas.keyStates[3] <= 0 || GameCanvas.keyStates[4] <= 0)
					&& !pressed)
				steer = 0;
			// Full lean starts a drift with the drift turn speed; leaving it restores the normal
			// turn speed.
			if (Math.abs(lean) == 2) {
				flags |= 8;
				turnSpeed = params[5];
			} else if ((flags & 8) != 0
					|| (flags & 0x200) != 0) {
				flags &= ~8;
				flags &= ~0x200;
				turnSpeed = params[4];
			}
			// Braking stops boosting and aims for speed 0 through speedIndex -1.
			if (GameCanvas.keyStates[2] > 0
					&& (flags & 2) == 0) {
				targetSpeed = 0;
				speedIndex = -1;
				flags |= 1;
				boostTimer = 0;
				boosting = false;
			} else {
				flags &= ~1;
				if (speedIndex == -1)
					speedIndex = 0;
			}
			if (GameCanvas.keyStates[1] == 1 && (flags & 2) == 0
					&& (flags & 8) == 0) {
				startJump(100, 1638);
				flags |= 0x100;
			}
			// A negative key 5 value uses an item: orbiting objects launch first, otherwise the
			// held item is used; if nothing was used, the pending roll time is halved once per
			// roll. The key value is then zeroed so the press is handled only once.
			if (GameCanvas.keyStates[5] < 0) {
				if (!launchOrbitingItems()) {
					boolean used = useCommand();
					if (!dampened && !used && commandTimer > 2) {
						commandTimer >>= 1;
						dampened = true;
					}
				}
				if ((flags & 8) != 0) {
					flags &= ~8;
					turnSpeed = params[4];
				}
				GameCanvas.keyStates[5] = 0;
			}
		}
		if (boostTimer < 5324 && speedIndex == 2)
			speedIndex = 1;
		updateMotion(dt, steer, true);
	}

	/**
	 * Counts whole-drop segments from the current one, 512 each, then adds 256 - z so the racer
	 * lands mid-segment. At z 100 with two such segments: 1024 + 156 = 1180, which moves the racer
	 * to depth 256 of the first segment that is not a whole drop.
	 */
	private int computeStartOffset() {
		int offset = 0;
		byte terrain;
		short terrainBits;
		int cur = track;
		for (terrain = GameCanvas.segmentType[cur], terrainBits = GameCanvas.objFlags[terrain]; ((terrainBits & 4) != 0 || (terrainBits & 2) != 0)
				&& GameCanvas.objScale[terrain] == 0; terrain = GameCanvas.segmentType[cur], terrainBits = GameCanvas.objFlags[terrain]) {
			cur = GameCanvas.nextSegment(cur);
			offset += 512;
		}

		return offset
				+ (offset > 0 ? 512 - z - 256 : 0);
	}

	/**
	 * Returns true while an item effect is active, which stops useCommand. Otherwise it releases
	 * this racer's orbiting objects; the first command-1 one is set 10 units ahead at the racer's
	 * x and stops the scan.
	 */
	private boolean launchOrbitingItems() {
		boolean held = false;
		if (itemType != 0)
			return true;
		for (int i = 0; i < GameCanvas.items.length; i++) {
			Kart other;
			if ((other = GameCanvas.items[i]).active
					&& other.index == index
					&& other.state == 2) {
				GameCanvas.itemUseCooldown = 8192;
				held = true;
				other.state = 0;
				if (other.command == 1) {
					other.x = this.x;
					other.placeKart(this.track, this.z, 10);
					return true;
				}
			}
		}
		return held;
	}

	/**
	 * Shortest signed segment gap on the loop: with 20 segments, 1 to 19 gives -18, which wraps to
	 * 2.
	 */
	static int trackDelta(int from, int to) {
		int delta;
		if (Math.abs(delta = from - to) > GameCanvas.trackLength >> 1) {
			if (delta > 0)
				delta -= GameCanvas.trackLength;
			else
				delta += GameCanvas.trackLength;
		}
		return delta;
	}

	private static int trackDistanceBetween(Kart first, Kart second) {
		return trackDelta(first.track, second.track);
	}

	// signed distance along the looped track, 512 units per segment
	private static int relativeOffset(int trackA, int zA, int trackB, int zB) {
		int delta;
		if (Math.abs(delta = trackA - trackB) > GameCanvas.trackLength >> 1) {
			if (delta > 0)
				delta -= GameCanvas.trackLength;
			else
				delta += GameCanvas.trackLength;
		}
		return (delta << 9) + zA - zB;
	}

	static int offsetBetween(Kart first, Kart second) {
		return relativeOffset(first.track, first.z, second.track, second.z);
	}

	/**
	 * Same distance as offsetBetween but from the previous frame's positions.
	 */
	private static int depthDelta(Kart first, Kart second) {
		int delta;
		if (Math.abs(delta = first.prevTrack - second.prevTrack) > GameCanvas.trackLength >> 1) {
			if (delta > 0)
				delta -= GameCanvas.trackLength;
			else
				delta += GameCanvas.trackLength;
		}
		return (delta << 9) + first.prevZ - second.prevZ;
	}

	/**
	 * Carries z across segment boundaries. Type 0 adds each segment's heading and pitch to
	 * GameCanvas.posX/posY going forward and takes them back going backward, so the totals track
	 * position along the track. Wrapping past the end adds a lap for types 0 and 1, and going back
	 * past the start takes one off.
	 */
	private void moveTrack(int distance) {
		this.z += distance;
		while (this.z >= 512) {
			if (this.type == 0) {
				GameCanvas.posX += GameCanvas.segmentHeading[this.track];
				GameCanvas.posY += GameCanvas.segmentPitch[this.track];
			}
			this.z -= 512;
			this.track++;
			while (this.track >= GameCanvas.trackLength) {
				this.track -= GameCanvas.trackLength;
				if (this.type != 0 && this.type != 1)
					continue;
				advanceLap();
			}
		}
		while (this.z < 0) {
			this.z += 512;
			this.track--;
			while (this.track < 0) {
				this.track += GameCanvas.trackLength;
				if (this.type != 0 && this.type != 1)
					continue;
				retreatLap();
			}
			if (this.type == 0) {
				GameCanvas.posX -= GameCanvas.segmentHeading[this.track];
				GameCanvas.posY -= GameCanvas.segmentPitch[this.track];
			}
		}
	}

	/**
	 * Wraps only once, so offset must stay within one track length.
	 */
	static int wrapIndex(int index, int offset) {
		int next;
		if ((next = index + offset) >= GameCanvas.trackLength)
			return next - GameCanvas.trackLength;
		else if (next < 0)
			return next + GameCanvas.trackLength;
		else
			return next;
	}

	/**
	 * Blends the table value for this segment's heading with the next one's, weighted by z out of
	 * 512, then scales by 44/128 to give the sideways drift from the curve.
	 */
	private int computeSideForce(int atTrack, int scale) {
		int part = (ResourceReader.lookupTable[512
				- GameCanvas.segmentHeading[atTrack] & 0x7ff]
				* scale >> 12)
				* z >> 9;
		int next = GameCanvas.nextSegment(atTrack);
		return 44
				* (part + ((ResourceReader.lookupTable[512
						- GameCanvas.segmentHeading[next] & 0x7ff]
						* scale >> 12)
						* (512 - z) >> 9)) >> 7;
	}

	/**
	 * Rises by dt squared >> 12 per step until three quarters of the duration, then falls twice as
	 * fast; dt 410 gives a rise of 41. Height is capped at jumpHeight.
	 */
	private void updateJump(int dt) {
		int drop;
		this.jumpTime += dt;
		if (this.jumpTime > this.jumpDuration * 3 >> 2)
			drop = -Math.abs(dt * dt << 1 >> 12);
		else
			drop = Math.abs(dt * dt >> 12);
		this.height += drop;
		if (this.height > this.jumpHeight)
			this.height = this.jumpHeight;
		if (this.height <= 0) {
			this.height = 0;
			flags &= ~2;
			this.jumpTime = 0;
			// A long jump (1679 or more) that lands on solid road bounces once with flag 0x20; the
			// bounce lasts 1638, so it does not bounce again.
			if (this.jumpDuration >= 1679 && !isOverDrop()) {
				startJump(100, 1638);
				flags |= 0x20;
				if (type == 0)
					return;
			} else {
				this.jumpDuration = this.jumpHeight = 0;
				flags &= ~0x100;
				flags &= ~0x20;
			}
		}
	}

	/**
	 * Guards the index, since speedLimits has four entries.
	 */
	private void applySpeedLimit() {
		if (this.speedIndex + 1 < this.speedLimits.length)
			this.targetSpeed = this.speedLimits[this.speedIndex + 1];
	}

	/**
	 * Adjusts the target speed: flag 0x80 takes off 4551 once, off-road cuts it to 3/4 when
	 * boosted or to 7964, a reaction's cut goes through limitSpeed, and item effects 2, 4 and 1
	 * add -3413, +4551 and +5688.
	 */
	private void applyTerrain() {
		if ((flags & 0x80) != 0) {
			this.targetSpeed = this.speedLimits[this.speedIndex
					+ 1] - 4551;
			flags &= ~0x80;
		}
		if ((flags & 4) != 0 && (flags & 1) == 0) {
			if (this.speedIndex >= 1) {
				this.targetSpeed = this.targetSpeed * 3 >> 2;
			} else
				this.targetSpeed = 7964;
		}
		if (action != 0 && GameCanvas.actionSpeedCut[action] > 0)
			limitSpeed(GameCanvas.actionSpeedCut[action]);
		if (this.itemType == 2)
			this.targetSpeed = this.speedLimits[this.speedIndex
					+ 1] - 3413;
		if (this.itemType == 4 && this.speedIndex != -1)
			this.targetSpeed = this.speedLimits[this.speedIndex + 1] + 4551;
		if (this.itemType == 1 && this.speedIndex != -1) {
			this.targetSpeed = this.speedLimits[this.speedIndex + 1] + 5688;
		}
		if (type == 0) {
			if ((flags & 4) != 0) {
				boostTimer = 0;
				boosting = false;
				silent = false;
			} else {
				// Player banking: bank grows with x and the ratio of the heading's two table
				// values; over 7 it starts a boost, and it is capped at 11, adding up to 11/128 of
				// the target speed.
				int bank = -((this.x << 7)
						* ResourceReader.lookupTable[512
								- GameCanvas.segmentHeading[this.track] & 0x7ff] / ((GameCanvas.trackWidth + GameCanvas.laneOffset) * ResourceReader.lookupTable[GameCanvas.segmentHeading[this.track] & 0x7ff]));
				this.turnRate = bank;
				if (bank > 11)
					bank = 11;
				if (bank > 7)
					startBoost(false, false);
				int bankBoost = bank * this.targetSpeed >> 7;
				this.targetSpeed += bankBoost;
			}
		}
	}

	/**
	 * Ceiling = base * (1 - (cut + 5 * (8 - params[0])) / 128); cut 20 with params[0] 6 gives
	 * 30/128 off, about 77% of base.
	 */
	private void limitSpeed(int speedCut) {
		int ceiling;
		if (type == 0 || type == 1) {
			ceiling = this.speedLimits[1]
					- (this.speedLimits[1] * (speedCut + 5
							* (8 - this.params[0])) >> 7);
			this.targetSpeed = Math.min(this.targetSpeed, ceiling);
		}
	}

	/**
	 * Shared motion step for both racer paths. The previous position is saved first for collision
	 * sweeps.
	 */
	private void updateMotion(int dt, int steer, boolean allowSide) {
		boolean bumping;
		this.prevX = x;
		this.prevZ = z;
		this.prevTrack = track;
		if (type == 0)
			applySpeedLimit();
		applyTerrain();
		if (this.targetSpeed == 0) {
			this.accel = this.accels[0] * dt >> 12;
			this.speed += this.accel;
			if (this.speed < 0)
				this.speed = 0;
		} else {
			// Closes a part of the gap to the target speed: the acceleration times dt over 4096,
			// capped at the whole gap. Rate 8192 with dt 1024 closes half.
			this.accel = (Math.min(
							Math.max(
									dt
											* this.accels[this.speedIndex
													+ 1] >> 12, 0), 4096) * (this.targetSpeed
							- this.speed) >> 12);
			this.speed += this.accel;
		}
		this.drive = this.speed * dt >> 12 << 9 >> 12;
		bumping = action == 3 || action == 4;
		if (this.speed == 0 || bumping) {
			this.lean = this.slip = this.tilt = 0;
		} else {
			// Steering builds slip, held to steer's size. The player's slip then decays toward 0
			// by 2dt over 4096 (half at dt 1024); the AI's slip is zeroed when it stops steering.
			this.slip += dt * steer / this.params[2];
			if (steer != 0)
				this.slip = steer > 0 ? Math.min(this.slip, steer) : Math
						.max(this.slip, steer);
			if (type == 0) {
				this.slip += Math
						.min(Math.max(dt << 1, 0), 4096) * (0 - this.slip) >> 12;
			} else if (steer == 0)
				this.slip = 0;
			if (allowSide && (flags & 0x200) == 0)
				this.tilt = computeSideForce(this.track, this.speed);
			else
				this.tilt = 0;
		}
		// Airborne racers keep their lateral position; x is then clamped to the road plus
		// laneOffset.
		if ((flags & 2) == 0)
			this.x += (this.slip + this.tilt) * dt >> 12;
		if (x >= 0) {
			this.x = Math.min(x, GameCanvas.trackWidth + GameCanvas.laneOffset);
		} else
			this.x = Math.max(x, -GameCanvas.trackWidth - GameCanvas.laneOffset);
		moveTrack(this.drive);
		if ((flags & 2) != 0)
			updateJump(dt);
		tickItem(dt);
		tickCharge(dt);
		// At zero the timer still passes this branch, so speedIndex goes back to 0 each frame with
		// dt above 0 while no boost runs.
		if (this.boostTimer >= 0) {
			this.boostTimer -= dt;
			if (this.boostTimer < 0) {
				this.speedIndex = 0;
				this.boosting = false;
				this.boostTimer = 0;
			}
		}
	}

	/**
	 * For the player within the race: shows the lap banner and lap time, and flags a new best lap
	 * when this lap is the lowest so far. In modes 2 and 3 it adds trackTime before the final lap.
	 */
	private void advanceLap() {
		if (type == 0 && lap >= 0 && lap <= GameCanvas.lastLap) {
			GameCanvas.bannerTimer = 24576;
			GameCanvas.needsRedraw = true;
			GameCanvas.flashTimer = 8192;
			GameCanvas.flashValue = lapTimes[lap];
			int lowest = lapTimes[0];
			for (int i = 0; i <= lap; i++)
				if (lapTimes[i] < lowest)
					lowest = lapTimes[i];
			GameCanvas.newBestLap = false;
			if (lowest == lapTimes[lap])
				GameCanvas.newBestLap = true;
			if (GameCanvas.saveBytes[5] == 2
					|| GameCanvas.saveBytes[5] == 3) {
				if (lap < GameCanvas.lastLap) {
					GameCanvas.timeLeft += GameCanvas.trackTime;
					GameCanvas.timeBonusTimer = 16384;
				}
			}
		}
		lap++;
	}

	private void retreatLap() {
		--lap;
	}

	/**
	 * Sums laps 0 to last, both included.
	 */
	final int sumLapTimes(int last) {
		int sum = 0;
		for (int i = 0; i <= last; i++)
			sum += lapTimes[i];
		return sum;
	}

	/**
	 * Lowest time over laps 0 to min(lap, limit) - 1; with lap 1 or less only lap 0 is checked.
	 */
	final int bestLapTime(int limit) {
		int min = lapTimes[0];
		int laps;
		if ((laps = this.lap) > limit)
			laps = limit;
		for (int i = 1; i < laps; i++)
			if (min > lapTimes[i])
				min = lapTimes[i];
		return min;
	}

	/**
	 * Gives the part of value for factor out of total; the slide of 200 over a 4096 action with dt
	 * 1024 gives 50.
	 */
	private static int proportion(int total, int value, int factor) {
		return (value * factor) / total;
	}

	/**
	 * Counts down the reaction and slides x by its share of actionParam, away on side 2. At the
	 * end it clears the action, removes type 2 instances and straightens the player's lean.
	 */
	final void updateSlide(int dt) {
		boolean resetFlag = false;
		boolean leanReset = false;
		int prevAction = action;
		int prevTimer = actionTimer;
		actionTimer = Math.max(actionTimer - dt, 0);
		if (prevAction != 0 && prevTimer > 0) {
			int actionSlide;
			if ((actionSlide = actionParam) != 0)
				x += proportion(GameCanvas.actionDuration[prevAction],
						(actionSide == 2) ? -actionSlide : actionSlide, dt);
			if (type == 0)
				leanReset = true;
			offsetY = 0;
			offsetX = 0;
			if (type == 2)
				resetFlag = true;
		}
		if (actionTimer == 0) {
			clearAction();
			if (resetFlag != false)
				if (type == 2)
					deactivate();
				else
					reset(track, z, 0, false);
			if (leanReset == true)
				lean = 0;
			if (prevTimer > 0) {
				offsetY = 0;
				offsetX = 0;
			}
		}
	}

	/**
	 * Actions 7, 9, 11, 12, 15 and 16 all show kart frame 7.
	 */
	private int pickFrame(int frame) {
		if (this.action == 7)
			frame = 7;
		if (this.action == 9)
			frame = 7;
		if (this.action == 16)
			frame = 7;
		if (this.action == 15)
			frame = 7;
		if (this.action == 11 || this.action == 12)
			frame = 7;
		return frame;
	}

	private void clearHint() {
		if (speed > 0) {
			if (Math.abs(lean) >= 2 || (flags & 2) != 0)
				return;
			Math.abs(x);
		}
	}
}
