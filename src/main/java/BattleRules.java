/**
 * Holds static battle tables and the rules that turn an entity's kind into starting stats.
 * applyStats runs a per-kind switch, loads the kind's "tx" image into textureHandles on first use,
 * and then, for kinds 6 to 35, replaces HP, power, defense and score with formulas driven by
 * BattleScreen.phase, with challenge-mode limits. updateState adjusts stats from the entity's
 * grade and BattleScreen fields, and rebuilds hero stats for kinds 0 to 5 from skill level, summon
 * and class. bonusFor supplies the growing step sum used for hero power and defense. The dialogue
 * table and the card-status lookups (findItem, isFriendly, isHostile) read shared static data and
 * keep no state of their own.
 */
public final class BattleRules {

	/** Image handle of each kind's "tx<n>" texture; -1 = not loaded. */
	public static int[] textureHandles = new int[40];

	static {
		// Every slot starts at -1 so applyStats can tell an image it has not loaded yet; the 40
		// slots cover kinds 6 to 35 and the shifted indices 35 to 38 used for kinds 51 to 54.
		for (int i = 0; i < textureHandles.length; i++) {
			textureHandles[i] = -1;
		}
	}

	//-------------------------------------------------------------------------
	// Dialogue table (battle state 45)
	//-------------------------------------------------------------------------
	// levels[row][entry] = { speaker, dialogue index }; speaker 13 is the hero
	//-------------------------------------------------------------------------
	public static final int[][][] dialogueScripts = {
		// 0
		{ {0, 0}, {1, 1}, {0, 2}, {1, 3} },
		// 1
		{ {0, 4}, {1, 5}, {0, 6}, {1, 7}, {0, 8}, {1, 9} },
		// 2
		{ {0, 10}, {2, 11}, {0, 12}, {2, 13} },
		// 3
		{ {0, 14}, {3, 15}, {0, 16}, {3, 17} },
		// 4
		{ {0, 18} },
		// 5
		{ {4, 19}, {13, 20}, {4, 21}, {13, 22} },
		// 6
		{ {4, 23}, {13, 24}, {4, 25} },
		// 7
		{ {0, 26}, {4, 27}, {0, 28}, {4, 29}, {0, 30}, {4, 31}, {0, 32}, {4, 33} },
		// 8
		{ {13, 34}, {5, 35}, {13, 36}, {5, 37} },
		// 9
		{ {0, 38}, {3, 39} },
		// 10
		{ {13, 40}, {6, 41}, {13, 42}, {6, 43} },
		// 11
		{ {6, 44}, {13, 45}, {6, 46}, {13, 47} },
		// 12
		{ {0, 48}, {5, 49}, {0, 50}, {3, 51}, {0, 52}, {1, 53} },
		// 13
		{ {0, 54}, {1, 55} },
		// 14
		{ {11, 56}, {13, 57}, {11, 58} },
		// 15
		{ {11, 59} },
		// 16
		{ {7, 60} },
		// 17
		{ {7, 61}, {13, 62} },
		// 18
		{ {13, 63}, {7, 64}, {13, 65}, {7, 66} },
		// 19
		{ {0, 67}, {2, 68}, {5, 69}, {3, 70} },
		// 20
		{ {10, 71}, {3, 72}, {10, 73}, {3, 74}, {10, 75} },
		// 21
		{ {8, 76}, {3, 77} },
		// 22
		{ {13, 78}, {9, 79}, {13, 80}, {9, 81} },
		// 23
		{ {13, 82}, {8, 83} },
		// 24
		{ {10, 84}, {3, 85}, {10, 86} },
		// 25
		{ {10, 87}, {3, 88}, {10, 89} },
		// 26
		{ {10, 90}, {3, 91} },
		// 27
		{ {10, 92}, {3, 93} },
		// 28
		{ {3, 94} },
		// 29
		{ {0, 95}, {2, 96}, {1, 97} },
		// 30
		{ {13, 98}, {11, 99} },
		// 31
		{ {13, 100}, {11, 101}, {13, 102} },
		// 32
		{ {11, 103}, {13, 104} },
		// 33
		{ {11, 105} },
		// 34
		{ {4, 106}, {5, 107}, {3, 108}, {2, 109}, {1, 110}, {12, 111} },
		// 35
		{ {12, 112}, {0, 113} },
	};

	// ================================================================
	// Per-kind stat generation
	// ================================================================
	/** Initialise stats for an entity according to its kind. */
	public static void applyStats(Overlay entity) {
		// Kinds without a case keep their current field values, and several groups share code by
		// falling through, so a later case's += builds on a base set by the earlier case. For
		// kinds 6 to 35 the maxHp, power and defense set here are replaced by the range blocks
		// after the switch; the other fields set here stay.
		switch (entity.kind) {
		// Kinds 0 to 5 scale some weapon fields by skill level as f*(8+2*skillLevel)/10, cast to a
		// byte: at skill 1, kind 0's shotPower is 7*10/10 = 7, and at skill 3 it is 7*14/10 = 9.
		case 0:
			entity.shotCode = 7500;
			entity.shotPower = (byte)(7*(8+(BattleScreen.skillLevel<<1))/10); entity.shotMin = 16; entity.shotMax = 16; entity.altCode = (byte)(5*(8+(BattleScreen.skillLevel<<1))/10);
			entity.altPower = 1; entity.altMin = 2; entity.altMax = 13;
			entity.chargeCode = 7600; entity.chargePower = (byte)(25*(8+(BattleScreen.skillLevel<<1))/10); entity.chargeMin = 3; entity.chargeMax = 3; entity.element = 4;
			break;
		case 1:
			entity.shotCode = 7400;
			entity.shotPower = (byte)(8*(8+(BattleScreen.skillLevel<<1))/10); entity.shotMin = 18; entity.shotMax = 18; entity.altCode = (byte)(10*(8+(BattleScreen.skillLevel<<1))/10);
			entity.altPower = 10; entity.altMin = 11; entity.altMax = 15;
			entity.chargeCode = 7700; entity.chargePower = (byte)(25*(8+(BattleScreen.skillLevel<<1))/10); entity.chargeMin = 5; entity.chargeMax = 5; entity.element = 2;
			break;
		case 2:
			entity.shotCode = (byte)(14*(8+(BattleScreen.skillLevel<<1))/10);
			entity.shotPower = 10; entity.shotMin = 12; entity.shotMax = 18; entity.altCode = 7900;
			entity.altPower = (byte)(22*(8+(BattleScreen.skillLevel<<1))/10); entity.altMin = 10; entity.altMax = 10;
			entity.chargeCode = (byte)(25*(8+(BattleScreen.skillLevel<<1))/10); entity.chargePower = 2; entity.chargeMin = 7; entity.chargeMax = 9; entity.element = 3;
			break;
		case 3:
			entity.shotCode = (byte)(16*(8+(BattleScreen.skillLevel<<1))/10);
			entity.shotPower = 10; entity.shotMin = 2; entity.shotMax = 17; entity.altCode = (byte)(12*(8+(BattleScreen.skillLevel<<1))/10);
			entity.altPower = 0; entity.altMin = 0; entity.altMax = 0;
			entity.chargeCode = 7800; entity.chargePower = (byte)(25*(8+(BattleScreen.skillLevel<<1))/10); entity.chargeMin = 5; entity.chargeMax = 5; entity.element = 5;
			break;
		case 4:
			entity.shotCode = (byte)(4*(8+(BattleScreen.skillLevel<<1))/10);
			entity.shotPower = 0; entity.shotMin = 0; entity.shotMax = 0; entity.altCode = (byte)(6*(8+(BattleScreen.skillLevel<<1))/10);
			entity.altPower = 10; entity.altMin = 25; entity.altMax = 29;
			entity.chargeCode = 8000; entity.chargePower = (byte)(25*(8+(BattleScreen.skillLevel<<1))/10); entity.chargeMin = 7; entity.chargeMax = 7; entity.element = 1;
			break;
		case 5:
			entity.chargeCode = (byte)(20*(8+(BattleScreen.skillLevel<<1))/10);
			entity.chargePower = 0; entity.chargeMin = 0; entity.chargeMax = 0; entity.element = 0;
			break;
		// Kinds 16 and 21 set maxHp to 100 and fall into the 6/11 code, whose += 50 then gives
		// 150; kinds 6 and 11 add 50 to whatever maxHp already holds.
		case 16: /*FALLTHROUGH*/
		case 21:
		  	entity.maxHp = 100;
		case 6: /*FALLTHROUGH*/
		case 11:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp += 50;
			entity.team = 1; entity.speed = 3; entity.attackRange = 48; entity.recoverTime = 40;
			entity.power = 4; entity.defense = 2; entity.retreatChance = 75;
			// Phase-scaled fields use f*(10+2*min(phase,40))/10, cast to a byte: with factor 3,
			// phase 5 gives 3*20/10 = 6, and any phase from 40 up gives 3*90/10 = 27.
			entity.shotCode = (byte)(3*(10+2*(BattleScreen.phase<40?BattleScreen.phase:40))/10); entity.action7Chance = 40;
			entity.shotPower = 15; entity.shotMin = 11; entity.shotMax = 16;
			entity.skill1HitStart = 0; entity.skill1HitEnd = 100; entity.altCode = (byte)(4*(10+2*(BattleScreen.phase<40?BattleScreen.phase:40))/10); entity.action8Chance = 34;
			entity.altPower = 0; entity.altMin = 0; entity.altMax = 0;
			entity.skill2HitStart = 5; entity.skill2HitEnd = 100;
			break;
		// Same fall-through pattern: 17 and 22 start at 120 and add 120 for 240; likewise 18/23
		// reach 340, 19/24 reach 430 and 20/25 reach 550.
		case 17: /*FALLTHROUGH*/
		case 22:
			entity.maxHp = 120;
		case 7: /*FALLTHROUGH*/
		case 12:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp += 120;
			entity.team = 1; entity.speed = 3; entity.attackRange = 48; entity.recoverTime = 35;
			entity.power = 4; entity.defense = 2; entity.retreatChance = 75;
			entity.shotCode = 7200; entity.action7Chance = 40;
			entity.shotPower = (byte)(4*(10+2*(BattleScreen.phase<40?BattleScreen.phase:40))/10); entity.shotMin = 6; entity.shotMax = 14; entity.shotInterval = 7;
			entity.skill1HitStart = 100; entity.skill1HitEnd = 100; entity.altCode = (byte)(2*(10+2*(BattleScreen.phase<40?BattleScreen.phase:40))/10); entity.action8Chance = 15;
			entity.altPower = (byte)(0xFF); entity.altMin = 9; entity.altMax = 9;
			entity.skill2HitStart = 0; entity.skill2HitEnd = 17;
			break;
		case 18: /*FALLTHROUGH*/
		case 23:
			entity.maxHp = 160;
		case 8: /*FALLTHROUGH*/
		case 13:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp += 180;
			entity.team = 1; entity.speed = 4; entity.attackRange = 54; entity.recoverTime = 30;
			entity.power = 6; entity.defense = 3; entity.retreatChance = 80;
			entity.shotCode = (byte)(4*(10+2*(BattleScreen.phase<40?BattleScreen.phase:40))/10); entity.action7Chance = 40;
			entity.shotPower = 8; entity.shotMin = 6; entity.shotMax = 30;
			entity.skill1HitStart = 0; entity.skill1HitEnd = 40; entity.altCode = (byte)(6*(10+2*(BattleScreen.phase<40?BattleScreen.phase:40))/10); entity.action8Chance = 40;
			entity.skill2HitStart = 100; entity.skill2HitEnd = 100;
			break;
		case 19: /*FALLTHROUGH*/
		case 24:
			entity.maxHp = 200;
		case 9: /*FALLTHROUGH*/
		case 14:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp += 230;
			entity.team = 1; entity.speed = 3; entity.attackRange = 84; entity.recoverTime = 30;
			entity.power = 8; entity.defense = 7; entity.retreatChance = 90;
			entity.shotCode = 7000; entity.action7Chance = 20;
			// The factor here is negative, so shotPower goes below zero: at phase 5, -4*20/10
			// gives -8.
			entity.shotPower = (byte)(-4*(10+2*(BattleScreen.phase<40?BattleScreen.phase:40))/10); entity.shotMin = 6; entity.shotMax = 6;
			entity.skill1HitStart = 100; entity.skill1HitEnd = 100; entity.altCode = (byte)(2*(10+2*(BattleScreen.phase<40?BattleScreen.phase:40))/10); entity.action8Chance = 60;
			entity.skill2HitStart = 100; entity.skill2HitEnd = 100;
			break;
		case 20: /*FALLTHROUGH*/
		case 25:
			entity.maxHp = 250;
		case 10: /*FALLTHROUGH*/
		case 15:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp += 300;
			entity.team = 1; entity.speed = 3; entity.attackRange = 64; entity.recoverTime = 30;
			entity.power = 10; entity.defense = 9; entity.retreatChance = 85;
			entity.shotCode = (byte)(5*(10+2*(BattleScreen.phase<40?BattleScreen.phase:40))/10); entity.action7Chance = 70;
			entity.shotPower = 0; entity.shotMin = 5; entity.shotMax = 28;
			entity.skill1HitStart = 0; entity.skill1HitEnd = 100; entity.altCode = (byte)(6*(10+2*(BattleScreen.phase<40?BattleScreen.phase:40))/10); entity.action8Chance = 40;
			entity.altPower = 12; entity.altMin = 5; entity.altMax = 28;
			entity.skill2HitStart = 0; entity.skill2HitEnd = 100;
			// Only from phase 10 on do these kinds get chargeCode 1001 and chargeMin 35; at lower
			// phases both fields keep their earlier values.
			if(BattleScreen.phase > 9) {
				entity.chargeCode = 1001;
				entity.chargeMin = 35;
			} // if
			break;
		case 26: /*FALLTHROUGH*/
		case 35:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp = 500;
			entity.team = 1; entity.speed = 4; entity.attackRange = 70; entity.recoverTime = 30;
			entity.power = 12; entity.defense = 17; entity.retreatChance = 90;
			entity.shotCode = 14; entity.action7Chance = 50;
			entity.shotPower = 20; entity.shotMin = 5; entity.shotMax = 7;
			entity.skill1HitStart = 0; entity.skill1HitEnd = 100; entity.altCode = 0x12; entity.action8Chance = 40;
			entity.skill2HitStart = 0; entity.skill2HitEnd = 16; entity.chargeCode = 1000; entity.action9Chance = 50;
			entity.skill3HitStart = 100; entity.skill3HitEnd = 100;
			break;
		case 27:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp = 700;
			entity.team = 1; entity.speed = 4; entity.attackRange = 64; entity.recoverTime = 30;
			entity.power = 15; entity.defense = 28; entity.retreatChance = 90;
			entity.shotCode = 20; entity.action7Chance = 40;
			entity.shotPower = 12; entity.shotMin = 8; entity.shotMax = 12;
			entity.skill1HitStart = 0; entity.skill1HitEnd = 13; entity.altCode = 7300; entity.action8Chance = 40;
			entity.altPower = 22; entity.altMin = 7; entity.altMax = 16; entity.altInterval = 4;
			entity.skill2HitStart = 100; entity.skill2HitEnd = 100; entity.chargeCode = 1000; entity.action9Chance = 40;
			entity.skill3HitStart = 100; entity.skill3HitEnd = 100;
			break;
		case 28:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp = 800;
			entity.team = 1; entity.speed = 4; entity.attackRange = 64; entity.recoverTime = 30;
			entity.power = 16; entity.defense = 35; entity.retreatChance = 92;
			entity.shotCode = 14; entity.action7Chance = 40;
			entity.shotPower = 12; entity.shotMin = 13; entity.shotMax = 15;
			entity.skill1HitStart = 0; entity.skill1HitEnd = 100; entity.altCode = 8100; entity.action8Chance = 20;
			entity.altPower = -35; entity.altMin = 10; entity.altMax = 10; entity.altInterval = 1;
			entity.skill2HitStart = 0; entity.skill2HitEnd = 100; entity.chargeCode = -80; entity.action9Chance = 50;
			entity.chargePower = 0; entity.chargeMin = 0x1A; entity.chargeMax = 0x1A; entity.chargeInterval = 1;
			break;
		case 29:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp = 800;
			entity.team = 1; entity.speed = 4; entity.attackRange = 64; entity.recoverTime = 30;
			entity.power = 17; entity.defense = 35; entity.retreatChance = 92;
			entity.shotCode = 25; entity.action7Chance = 25;
			entity.shotPower = -1; entity.shotMin = 15; entity.shotMax = 15;
			entity.skill1HitStart = 0; entity.skill1HitEnd = 0x1E; entity.altCode = 0x2008; entity.action8Chance = 50;
			entity.altPower = 40; entity.altMin = 5; entity.altMax = 5; entity.altInterval = 1;
			entity.skill2HitStart = 0; entity.skill2HitEnd = 100; entity.chargeCode = 1000; entity.action9Chance = 60;
			entity.skill3HitStart = 100; entity.skill3HitEnd = 100;
			break;
		case 30:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp = 1200;
			entity.team = 1; entity.speed = 5; entity.attackRange = 64; entity.recoverTime = 30;
			entity.power = 18; entity.defense = 35; entity.retreatChance = 96;
			entity.shotCode = 25; entity.action7Chance = 40;
			entity.shotPower = 0; entity.shotMin = 0; entity.shotMax = 0;
			entity.skill1HitStart = 0; entity.skill1HitEnd = 21; entity.altCode = 25; entity.action8Chance = 40;
			entity.altPower = 20; entity.altMin = 9; entity.altMax = 17;
			entity.skill2HitStart = 0; entity.skill2HitEnd = 17; entity.chargeCode = 1000; entity.action9Chance = 80;
			entity.skill3HitStart = 100; entity.skill3HitEnd = 100;
			break;
		case 31:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp = 4000;
			entity.team = 1; entity.speed = 6; entity.attackRange = 64; entity.recoverTime = 30;
			entity.power = 30; entity.defense = 35; entity.retreatChance = 96;
			entity.shotCode = 40;
			entity.shotPower = 0; entity.action7Chance = 80;
			entity.shotMin = 0; entity.shotMax = 0;
			entity.skill1HitStart = 0; entity.skill1HitEnd = 100; entity.altCode = 8300; entity.altPower = 60;
			entity.action8Chance = 60;
			entity.altMin = 12; entity.altMax = 12;
			entity.skill2HitStart = 0; entity.skill2HitEnd = 100;
			entity.chargeCode = 8400; entity.chargePower = -30; entity.action9Chance = 40;
			entity.chargeMin = 22; entity.chargeMax = 35; entity.chargeInterval = 3;
			entity.skill3HitStart = 0; entity.skill3HitEnd = 100;
			break;
		case 32:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp = 800;
			entity.team = 1; entity.speed = 5; entity.attackRange = 64; entity.recoverTime = 30;
			entity.power = 9; entity.defense = 9; entity.retreatChance = 95;
			entity.shotCode = 10; entity.action7Chance = 80;
			entity.shotPower = 1; entity.shotMin = 7; entity.shotMax = 20;
			entity.skill1HitStart = 0; entity.skill1HitEnd = 21; entity.altCode = 15; entity.action8Chance = 80;
			entity.altPower = 0; entity.altMin = 0; entity.altMax = 0; entity.altInterval = 1;
			entity.skill2HitStart = 0; entity.skill2HitEnd = 12; entity.chargeCode = 15; entity.action9Chance = 40;
			entity.chargePower = 0; entity.chargeMin = 0; entity.chargeMax = 0; entity.chargeInterval = 0;
			// These assignments replace the 0 and 12 set two lines above, so kind 32 ends with
			// skill2HitStart and skill2HitEnd both 0.
			entity.skill2HitStart = 0; entity.skill2HitEnd = 0;
			break;
		case 33:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp = 300;
			entity.team = 1; entity.speed = 4; entity.attackRange = 50; entity.recoverTime = 30;
			entity.power = 6; entity.defense = 4; entity.retreatChance = 85;
			entity.shotCode = 3; entity.shotPower = 10; entity.action7Chance = 40;
			entity.shotMin = 2; entity.shotMax = 17;
			entity.skill1HitStart = 100; entity.skill1HitEnd = 100; entity.altCode = 4; entity.altPower = 0; entity.action8Chance = 40;
			entity.altMin = 0; entity.altMax = 0;
			entity.skill2HitStart = 100; entity.skill2HitEnd = 100; entity.chargeCode = 7800; entity.chargePower = 10; entity.action9Chance = 60;
			entity.chargeMin = 5; entity.chargeMax = 5; entity.element = 5;
			entity.skill3HitStart = 100; entity.skill3HitEnd = 100;
			BattleScreen.hero3ImagesUsed = true;
			break;
		case 34:
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.maxHp = 400;
			entity.team = 1; entity.speed = 4; entity.attackRange = 50; entity.recoverTime = 30;
			entity.power = 8; entity.defense = 8; entity.retreatChance = 90;
			entity.shotCode = 2; entity.shotPower = 0; entity.action7Chance = 40;
			entity.shotMin = 0; entity.shotMax = 0;
			entity.skill1HitStart = 100; entity.skill1HitEnd = 100; entity.altCode = 3; entity.altPower = 10; entity.action8Chance = 40;
			entity.altMin = 25; entity.altMax = 29;
			entity.skill2HitStart = 100; entity.skill2HitEnd = 100; entity.chargeCode = 8000; entity.chargePower = 12; entity.action9Chance = 60;
			entity.chargeMin = 7; entity.chargeMax = 7; entity.element = 1;
			entity.skill3HitStart = 100; entity.skill3HitEnd = 100;
			BattleScreen.hero5ImagesUsed = true;
			break;
		case 36: /*FALLTHROUGH*/
		// Kinds 36 and 37 set layer 0 and fall into the 38 code; kind 38 leaves layer as it was.
		case 37: entity.layer = 0;
		case 38: /*FALLTHROUGH*/
			entity.behavior = 2; entity.startDirection = 1; entity.team = 1;
			entity.power = (short)(3+BattleScreen.phase); entity.recoverTime = 0;
			break;
		// Kind 40 sets speed to 20 and falls into 39, whose += 10 gives 30; kind 39 adds 10 to its
		// existing speed.
		case 40: entity.speed = 20; entity.scoreValue = 0; /*FALLTHROUGH*/
		case 39:
			entity.behavior = 1; entity.team = 1;
			entity.power = (short)(3+BattleScreen.phase); entity.speed += 10;
			entity.recoverTime = 100;
			break;
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
			// These kinds set state 2 here; their behavior is set to 0 after the switch.
			entity.state = 2; entity.startDirection = 1; entity.team = 1;
			break;
		// Kind 51 sets recoverTime to 10 and falls into 52, where += 40 gives 50; kind 52 adds 40
		// to its current value. The maxHp of 250 set below is replaced by the 51 to 54 block after
		// the switch.
		case 51: entity.recoverTime = 10; /*FALLTHROUGH*/
		case 52:
			entity.behavior = 2; entity.startDirection = 1; entity.moveFlags = 4;
			entity.hurtDuration = 48; entity.maxHp = 250; entity.team = 1;
			entity.recoverTime += 40; entity.power = (short)(3+BattleScreen.phase);
			break;
		case 53:
			entity.behavior = 2; entity.startDirection = 3; entity.moveFlags = 4;
			entity.maxHp = 300; entity.team = 1; entity.recoverTime = 100;
			break;
		case 54:
			entity.behavior = 2; entity.startDirection = 1; entity.moveFlags = 3;
			entity.maxHp = 100; entity.team = 1;
			break;
		case 61:
		case 62:
		case 63:
			entity.behavior = 2; entity.startDirection = 1; entity.team = 1;
			break;
		case 70:
		case 71:
		case 72:
		case 73:
		case 81:
		case 82:
		case 83:
		case 84:
			// Kinds 70 to 73 and 81 to 84 join team 1 and kinds 74 to 80 join team 0; all of 70 to
			// 84 get behavior 0 after the switch.
			entity.state = 3; entity.moveFlags = 3; entity.speed = 20;
			entity.team = 1;
			break;
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
			entity.state = 3; entity.moveFlags = 3; entity.speed = 20;
			entity.team = 0;
			break;
		// These kinds only set layer here; being 85 or higher, they also get behavior 2,
		// startDirection 1 and team 1 after the switch.
		case 86:
		case 114: 
		case 115:
		case 124:
		case 126:
		case 146:
		case 147:
		case 148:
		case 149:
			entity.layer = 2; break;
		case 100:
		case 104:
		case 119:
		case 154: 
			entity.layer = 0; break;
		} // switch

		// Load the kind's image on first use
		if(entity.kind >= 6 && entity.kind <= 35) {
			// A slot still at -1 triggers Images.load("tx"+kind), and later entities of the same
			// kind reuse the stored handle.
			if(BattleRules.textureHandles[entity.kind] == -1)
				BattleRules.textureHandles[entity.kind] = Images.load("tx"+entity.kind);
		} else if(entity.kind >= 51 && entity.kind <= 54) {
			// Kinds 51 to 53 get 100+20*phase and kind 54 gets 30+6*phase, which at phase 5 is 200
			// and 60; these replace the switch's values. Their images sit at index kind-16, so
			// kind 51 uses slot 35 and loads "tx35", the same slot kind 35 uses.
			entity.maxHp = 100+20*BattleScreen.phase;
			if(entity.kind == 54) entity.maxHp = 30+6*BattleScreen.phase;
			if(BattleRules.textureHandles[entity.kind-16] == -1)
				BattleRules.textureHandles[entity.kind-16] = Images.load("tx"+(entity.kind-16));
		}
		// Kinds 6 to 15 at phase 5: maxHp = 50+(12+4/4)*5 = 115, power = 8, defense = 4*1*1/2 = 2,
		// scoreValue = 20*130/100 = 26. Because phase/5 is squared, defense only rises at
		// multiples of 5, so phase 10 gives 8.
		if(entity.kind >= 6 && entity.kind <= 15) {
			entity.maxHp = 50+(12+(BattleScreen.phase-1)/4)*BattleScreen.phase;
			entity.power = (short)(3+BattleScreen.phase);
			entity.defense = (short)(0+4*(BattleScreen.phase/5)*(BattleScreen.phase/5)/2);
			entity.scoreValue = 20*(BattleScreen.phase*6+100)/100;
			// In challenge mode defense is capped at 35, hp is filled to maxHp, and behavior and
			// state become 2. Otherwise phase 0 gets a 3/2 boost: (0-1)/4 truncates to 0, so maxHp
			// 50 becomes 75 and power 3 becomes 4.
			if(BattleScreen.challengeMode) {
				entity.defense = entity.defense > 35 ? 35 : entity.defense;
				entity.hp = entity.maxHp; entity.behavior = 2;
				entity.state = 2;
			} else if(BattleScreen.phase < 1) {
				entity.maxHp = entity.maxHp*3/2;
				entity.power = (short)(entity.power*3/2);
			}
		}
		// Kinds 16 to 25 use the same HP, power and defense formulas with a score base of 60 (78
		// at phase 5). Outside challenge mode, phases below 2 double power instead of applying the
		// 3/2 boost.
		if(entity.kind >= 16 && entity.kind <= 25) {
			entity.maxHp = 50+(12+(BattleScreen.phase-1)/4)*BattleScreen.phase;
			entity.power = (short)(3+BattleScreen.phase);
			entity.defense = (short)(0+4*(BattleScreen.phase/5)*(BattleScreen.phase/5)/2);
			entity.scoreValue = 60*(BattleScreen.phase*6+100)/100;
			if(BattleScreen.challengeMode) {
				entity.defense = entity.defense > 35 ? 35 : entity.defense;
				entity.hp = entity.maxHp; entity.behavior = 2;
				entity.state = 2;
			} else if(BattleScreen.phase < 2) {
				entity.power <<= 1;
			}
		}
		// Kinds 26 to 35 get twelve times the base HP, defense starting at 3, and a score base of
		// 300, which at phase 5 gives 1380 HP, defense 5 and score 390. Challenge mode caps
		// defense at 40 and quarters maxHp (1380 to 345) before filling hp.
		if(entity.kind >= 26 && entity.kind <= 35) {
			entity.maxHp = (50+(12+(BattleScreen.phase-1)/4)*BattleScreen.phase)*12;
			entity.power = (short)(3+BattleScreen.phase);
			entity.defense = (short)(3+4*(BattleScreen.phase/5)*(BattleScreen.phase/5)/2);
			entity.scoreValue = 300*(BattleScreen.phase*6+100)/100;
			if(BattleScreen.challengeMode) {
				entity.defense = entity.defense > 40 ? 40 : entity.defense;
				entity.maxHp /= 4;
				entity.hp = entity.maxHp; entity.behavior = 2;
				entity.state = 2;
			}
		}
		// Placed after the switch and the range blocks, this leaves behavior 0 on kinds 41 to 47
		// and 70 to 84 whatever was set earlier.
		if((entity.kind >= 41 && entity.kind <= 47) || (entity.kind >= 70 && entity.kind <= 84))
			entity.behavior = 0;
		// Every kind from 85 up, including kinds with no case in the switch, ends with behavior 2,
		// startDirection 1 and team 1.
		if(entity.kind >= 85) {
			entity.behavior = 2; entity.startDirection = 1; entity.team = 1;
		}

	}

	// ================================================================
	// Spawn-dependent adjustments
	// ================================================================
	/** Adjusts an entity's stats from its spawn type and the current battle state. */
	public static void updateState(Overlay entity) {
		switch(entity.kind) {
		case 40: case 53:
			// Grade becomes recoverTime only when it lies between 50 and 125; any other grade
			// leaves recoverTime unchanged.
			if(entity.grade > 49 && entity.grade < 126)
				entity.recoverTime = entity.grade;
			break;
		case 61:
			// Kind 61 gets behavior 0 once the ones digit of the current cell's state reaches its
			// grade; kinds 62 and 63 get it when the tens part is above zero. A cell state of 14
			// gives 4 and 1.
			if(BattleScreen.cellStates[BattleScreen.currentCell]%10 >= entity.grade)
				entity.behavior = 0;
			break;
		case 62: case 63:
			if(BattleScreen.cellStates[BattleScreen.currentCell]/10 > 0)
				entity.behavior = 0;
			break;
		}
		// A grade above 1 multiplies maxHp by twice the grade, so grade 3 turns 115 into 690.
		if(entity.kind >= 16 && entity.kind <= 25 && entity.grade > 1)
			entity.maxHp *= entity.grade<<1;
		// Kinds 0 to 5 take their grade from heroLevel and rebuild their base stats. For example,
		// heroLevel 2 gives maxHp 80+40 = 120, and skillLevel 3 gives power and defense of
		// 4+bonusFor(2) = 7 and critChance of 10+30/10 = 13.
		if(entity.kind <= 5) {
			entity.grade = BattleScreen.heroLevel;
			entity.behavior = 2; entity.moveFlags = 3; entity.hurtDuration = 48; entity.team = 0;
			entity.speed = 6; entity.maxHp = 80+entity.grade*20;
			entity.power = (short)(4+bonusFor(BattleScreen.skillLevel-1));
			entity.defense = (short)(3+bonusFor(BattleScreen.skillLevel-1));
			BattleScreen.critChance = (byte)(10+(BattleScreen.skillLevel-1)*15/10);
			BattleScreen.meterMax = 100;
			// Summons 1 to 4 add fixed bonuses; summons 2 and 4 also raise meterMax, reset to 100
			// just above, to 150 and 200. Any other summon value adds nothing.
			switch(BattleScreen.summon) {
			case 1:
				entity.power += 3; entity.defense += 3;
				break;
			case 2:
				entity.maxHp += 50; BattleScreen.meterMax = 150; entity.power += 8;
				break;
			case 3:
				entity.maxHp += 150; entity.power += 5; BattleScreen.critChance += 20;
				break;
			case 4:
				entity.maxHp += 300; BattleScreen.meterMax = 200; entity.power += 15;
				BattleScreen.critChance += 5;
				break;
			}
			// The class 5 doubling runs after the summon bonuses, so it doubles them too: 120
			// maxHp plus summon 2's 50 becomes 340.
			if(BattleScreen.classIndex == 5) {
				entity.speed += 3;
				entity.maxHp <<= 1; entity.power <<= 1;
			}
			// The combo level starts at 3 and gains one at skill levels above 1, 3 and 5, so it
			// ranges from 3 to 6; skill 4 gives 5.
			BattleScreen.maxComboLevel = 3;
			if (BattleScreen.skillLevel > 1) BattleScreen.maxComboLevel++;
			if (BattleScreen.skillLevel > 3) BattleScreen.maxComboLevel++;
			if (BattleScreen.skillLevel > 5) BattleScreen.maxComboLevel++;
		}
	}

	// ================================================================
	// Cumulative cost helper -- used when scaling attack and defense
	// ================================================================
	/**
	 * Sums a step value over n steps. Step value k is used k times in a row
	 * before it grows by one; values above 4 count as 3.
	 */
	public static int bonusFor(int n) {
		// result is the current step value and rem how many more times it is used. Tracing n = 6
		// gives 1, then 2, 2, then 3, 3, 3, for a total of 14. An n of zero or less returns 0, so
		// skillLevel 1 adds nothing.
		int total = 0, result = 1, rem = 1;
		for (int idx = 0; idx < n; idx++) {
			// From step value 5 on, each step adds 3, so past that point the total grows linearly.
			total += (result > 4) ? 3 : result;
			rem--;
			if (rem <= 0) {
				result++;
				rem = result;
			}
		}
		return total;
	}

	/**
	 * Only map 2 with target 1 is resolved: it returns 2 when card entry 1 has status 4 and 0
	 * otherwise; every other pair gives -1.
	 */
	public static final int findItem(int mapId, int targetId) {
		switch (mapId) {
		case 2:
			switch(targetId) {
			case 1:
				return CardTable.entries[1].status == 4 ? 2: 0;
			default:
				return -1;
			}
		}
		return -1;
	}

	// ================================================================
	// Checkpoint list helpers
	// ================================================================
	/** Returns an empty list; element 0 holds the used length. */
	public static final int[] checkItems() {
		// The array has seven slots: index 0 is the used length, so ids go in indexes 1 to 6, and
		// a length of 1 means none are in use.
		int[] checkpoints = new int[7];
		checkpoints[0] = 1;
		return checkpoints;
	}
	
	public static boolean isFriendly(int mapId, int id) {
		int unlockIndex;	int[] checkpoints;
		// A length marker of 1 means the list holds no ids, so the method returns false without
		// reading CardTable; otherwise it returns true on the first listed id below 102 whose card
		// has status 3.
		if((checkpoints = checkItems())[0] == 1) return false;
		for (unlockIndex = 1; unlockIndex < checkpoints[0]; unlockIndex++)
			if(checkpoints[unlockIndex]<102 && CardTable.entries[checkpoints[unlockIndex]].status == 3)
				return true;
		return false;
	}
	
	public static boolean isHostile(int mapId, int id) {
		int unlockIndex;	int[] checkpoints;
		// This is the same scan as isFriendly but matches status 1, and here the card entry is
		// read before the below-102 test.
		if((checkpoints = checkItems())[0] == 1) return false;
		for (unlockIndex = 1; unlockIndex < checkpoints[0]; unlockIndex++)
			if(CardTable.entries[checkpoints[unlockIndex]].status == 1 && checkpoints[unlockIndex]<102)
				return true;
		return false;
	}
}
