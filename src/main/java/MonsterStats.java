public final class MonsterStats {

	//-------------------------------------------------------------------------
	// Per-kind step table
	//-------------------------------------------------------------------------
	// skillTable[kind][step] = { first, second }
	//-------------------------------------------------------------------------
	public static final int[][][] skillTable = {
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
	public static void initStats(Entity entity) {
		switch (entity.kind) {
		case 0:
			entity.skill1Id = 7500;
			entity.skill1Power = (byte)(7*(8+(BattleScreen.defaultDir<<1))/10); entity.skill1Min = 16; entity.skill1Max = 16; entity.skill2Id = (byte)(5*(8+(BattleScreen.defaultDir<<1))/10);
			entity.skill2Power = 1; entity.skill2Min = 2; entity.skill2Max = 13;
			entity.skill3Id = 7600; entity.skill3Power = (byte)(25*(8+(BattleScreen.defaultDir<<1))/10); entity.skill3Min = 3; entity.skill3Max = 3; entity.bonusSkill = 4;
			break;
		case 1:
			entity.skill1Id = 7400;
			entity.skill1Power = (byte)(8*(8+(BattleScreen.defaultDir<<1))/10); entity.skill1Min = 18; entity.skill1Max = 18; entity.skill2Id = (byte)(10*(8+(BattleScreen.defaultDir<<1))/10);
			entity.skill2Power = 10; entity.skill2Min = 11; entity.skill2Max = 15;
			entity.skill3Id = 7700; entity.skill3Power = (byte)(25*(8+(BattleScreen.defaultDir<<1))/10); entity.skill3Min = 5; entity.skill3Max = 5; entity.bonusSkill = 2;
			break;
		case 2:
			entity.skill1Id = (byte)(14*(8+(BattleScreen.defaultDir<<1))/10);
			entity.skill1Power = 10; entity.skill1Min = 12; entity.skill1Max = 18; entity.skill2Id = 7900;
			entity.skill2Power = (byte)(22*(8+(BattleScreen.defaultDir<<1))/10); entity.skill2Min = 10; entity.skill2Max = 10;
			entity.skill3Id = (byte)(25*(8+(BattleScreen.defaultDir<<1))/10); entity.skill3Power = 2; entity.skill3Min = 7; entity.skill3Max = 9; entity.bonusSkill = 3;
			break;
		case 3:
			entity.skill1Id = (byte)(16*(8+(BattleScreen.defaultDir<<1))/10);
			entity.skill1Power = 10; entity.skill1Min = 2; entity.skill1Max = 17; entity.skill2Id = (byte)(12*(8+(BattleScreen.defaultDir<<1))/10);
			entity.skill2Power = 0; entity.skill2Min = 0; entity.skill2Max = 0;
			entity.skill3Id = 7800; entity.skill3Power = (byte)(25*(8+(BattleScreen.defaultDir<<1))/10); entity.skill3Min = 5; entity.skill3Max = 5; entity.bonusSkill = 5;
			break;
		case 4:
			entity.skill1Id = (byte)(4*(8+(BattleScreen.defaultDir<<1))/10);
			entity.skill1Power = 0; entity.skill1Min = 0; entity.skill1Max = 0; entity.skill2Id = (byte)(6*(8+(BattleScreen.defaultDir<<1))/10);
			entity.skill2Power = 10; entity.skill2Min = 25; entity.skill2Max = 29;
			entity.skill3Id = 8000; entity.skill3Power = (byte)(25*(8+(BattleScreen.defaultDir<<1))/10); entity.skill3Min = 7; entity.skill3Max = 7; entity.bonusSkill = 1;
			break;
		case 5:
			entity.skill3Id = (byte)(20*(8+(BattleScreen.defaultDir<<1))/10);
			entity.skill3Power = 0; entity.skill3Min = 0; entity.skill3Max = 0; entity.bonusSkill = 0;
			break;
		case 16: /*FALLTHROUGH*/
		case 21:
		  	entity.power = 100;
		case 6: /*FALLTHROUGH*/
		case 11:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power += 50;
			entity.active = 1; entity.moveSpeed = 3; entity.reach = 48; entity.actionRate = 40;
			entity.attack = 4; entity.defense = 2; entity.accuracy = 75;
			entity.skill1Id = (byte)(3*(10+2*(BattleScreen.currentPiece<40?BattleScreen.currentPiece:(byte)40))/10); entity.skill1Rate = 40;
			entity.skill1Power = 15; entity.skill1Min = 11; entity.skill1Max = 16;
			entity.skill1Low = 0; entity.skill1High = 100; entity.skill2Id = (byte)(4*(10+2*(BattleScreen.currentPiece<40?BattleScreen.currentPiece:(byte)40))/10); entity.skill2Rate = 34;
			entity.skill2Power = 0; entity.skill2Min = 0; entity.skill2Max = 0;
			entity.skill2Low = 5; entity.skill2High = 100;
			break;
		case 17: /*FALLTHROUGH*/
		case 22:
			entity.power = 120;
		case 7: /*FALLTHROUGH*/
		case 12:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power += 120;
			entity.active = 1; entity.moveSpeed = 3; entity.reach = 48; entity.actionRate = 35;
			entity.attack = 4; entity.defense = 2; entity.accuracy = 75;
			entity.skill1Id = 7200; entity.skill1Rate = 40;
			entity.skill1Power = (byte)(4*(10+2*(BattleScreen.currentPiece<40?BattleScreen.currentPiece:(byte)40))/10); entity.skill1Min = 6; entity.skill1Max = 14; entity.skill1Count = 7;
			entity.skill1Low = 100; entity.skill1High = 100; entity.skill2Id = (byte)(2*(10+2*(BattleScreen.currentPiece<40?BattleScreen.currentPiece:(byte)40))/10); entity.skill2Rate = 15;
			entity.skill2Power = (byte)(0xFF); entity.skill2Min = 9; entity.skill2Max = 9;
			entity.skill2Low = 0; entity.skill2High = 17;
			break;
		case 18: /*FALLTHROUGH*/
		case 23:
			entity.power = 160;
		case 8: /*FALLTHROUGH*/
		case 13:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power += 180;
			entity.active = 1; entity.moveSpeed = 4; entity.reach = 54; entity.actionRate = 30;
			entity.attack = 6; entity.defense = 3; entity.accuracy = 80;
			entity.skill1Id = (byte)(4*(10+2*(BattleScreen.currentPiece<40?BattleScreen.currentPiece:(byte)40))/10); entity.skill1Rate = 40;
			entity.skill1Power = 8; entity.skill1Min = 6; entity.skill1Max = 30;
			entity.skill1Low = 0; entity.skill1High = 40; entity.skill2Id = (byte)(6*(10+2*(BattleScreen.currentPiece<40?BattleScreen.currentPiece:(byte)40))/10); entity.skill2Rate = 40;
			entity.skill2Low = 100; entity.skill2High = 100;
			break;
		case 19: /*FALLTHROUGH*/
		case 24:
			entity.power = 200;
		case 9: /*FALLTHROUGH*/
		case 14:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power += 230;
			entity.active = 1; entity.moveSpeed = 3; entity.reach = 84; entity.actionRate = 30;
			entity.attack = 8; entity.defense = 7; entity.accuracy = 90;
			entity.skill1Id = 7000; entity.skill1Rate = 20;
			entity.skill1Power = (byte)(-4*(10+2*(BattleScreen.currentPiece<40?BattleScreen.currentPiece:(byte)40))/10); entity.skill1Min = 6; entity.skill1Max = 6;
			entity.skill1Low = 100; entity.skill1High = 100; entity.skill2Id = (byte)(2*(10+2*(BattleScreen.currentPiece<40?BattleScreen.currentPiece:(byte)40))/10); entity.skill2Rate = 60;
			entity.skill2Low = 100; entity.skill2High = 100;
			break;
		case 20: /*FALLTHROUGH*/
		case 25:
			entity.power = 250;
		case 10: /*FALLTHROUGH*/
		case 15:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power += 300;
			entity.active = 1; entity.moveSpeed = 3; entity.reach = 64; entity.actionRate = 30;
			entity.attack = 10; entity.defense = 9; entity.accuracy = 85;
			entity.skill1Id = (byte)(5*(10+2*(BattleScreen.currentPiece<40?BattleScreen.currentPiece:(byte)40))/10); entity.skill1Rate = 70;
			entity.skill1Power = 0; entity.skill1Min = 5; entity.skill1Max = 28;
			entity.skill1Low = 0; entity.skill1High = 100; entity.skill2Id = (byte)(6*(10+2*(BattleScreen.currentPiece<40?BattleScreen.currentPiece:(byte)40))/10); entity.skill2Rate = 40;
			entity.skill2Power = (byte)(12); entity.skill2Min = 5; entity.skill2Max = 28;
			entity.skill2Low = 0; entity.skill2High = 100;
			if(BattleScreen.currentPiece > 9) {
				entity.skill3Id = 1001;
				entity.skill3Min = 35;
			} // if
			break;
		case 26:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power = 500;
			entity.active = 1; entity.moveSpeed = 4; entity.reach = 70; entity.actionRate = 30;
			entity.attack = 12; entity.defense = 17; entity.accuracy = 90;
			entity.skill1Id = 14; entity.skill1Rate = 50;
			entity.skill1Power = 20; entity.skill1Min = 5; entity.skill1Max = 7;
			entity.skill1Low = 0; entity.skill1High = 100; entity.skill2Id = 0x12; entity.skill2Rate = 40;
			entity.skill2Low = 0; entity.skill2High = 16; entity.skill3Id = 1000; entity.skill3Rate = 50;
			entity.skill3Low = 100; entity.skill3High = 100;
			break;
		case 27:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power = 700;
			entity.active = 1; entity.moveSpeed = 4; entity.reach = 64; entity.actionRate = 30;
			entity.attack = 15; entity.defense = 28; entity.accuracy = 90;
			entity.skill1Id = 20; entity.skill1Rate = 40;
			entity.skill1Power = 12; entity.skill1Min = 8; entity.skill1Max = 12;
			entity.skill1Low = 0; entity.skill1High = 13; entity.skill2Id = 7300; entity.skill2Rate = 40;
			entity.skill2Power = (byte)22; entity.skill2Min = 7; entity.skill2Max = 16; entity.skill2Count = 4;
			entity.skill2Low = 100; entity.skill2High = 100; entity.skill3Id = 1000; entity.skill3Rate = 40;
			entity.skill3Low = 100; entity.skill3High = 100;
			break;
		case 28:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power = 800;
			entity.active = 1; entity.moveSpeed = 4; entity.reach = 64; entity.actionRate = 30;
			entity.attack = 16; entity.defense = 35; entity.accuracy = 92;
			entity.skill1Id = 14; entity.skill1Rate = 40;
			entity.skill1Power = 12; entity.skill1Min = 13; entity.skill1Max = 15;
			entity.skill1Low = 0; entity.skill1High = 100; entity.skill2Id = 8100; entity.skill2Rate = 20;
			entity.skill2Power = (byte)(-35); entity.skill2Min = 10; entity.skill2Max = 10; entity.skill2Count = 1;
			entity.skill2Low = 0; entity.skill2High = 100; entity.skill3Id = (byte)(-80); entity.skill3Rate = 50;
			entity.skill3Power = 0; entity.skill3Min = 0x1A; entity.skill3Max = 0x1A; entity.skill3Count = 1;
			break;
		case 29:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power = 800;
			entity.active = 1; entity.moveSpeed = 4; entity.reach = 64; entity.actionRate = 30;
			entity.attack = 17; entity.defense = 35; entity.accuracy = 92;
			entity.skill1Id = 25; entity.skill1Rate = 25;
			entity.skill1Power = -1; entity.skill1Min = 15; entity.skill1Max = 15;
			entity.skill1Low = 0; entity.skill1High = 0x1E; entity.skill2Id = 0x2008; entity.skill2Rate = 50;
			entity.skill2Power = (byte)40; entity.skill2Min = 5; entity.skill2Max = 5; entity.skill2Count = 1;
			entity.skill2Low = 0; entity.skill2High = 100; entity.skill3Id = 1000; entity.skill3Rate = 60;
			entity.skill3Low = 100; entity.skill3High = 100;
			break;
		case 30:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power = 1200;
			entity.active = 1; entity.moveSpeed = 5; entity.reach = 64; entity.actionRate = 30;
			entity.attack = 18; entity.defense = 35; entity.accuracy = 96;
			entity.skill1Id = 25; entity.skill1Rate = 40;
			entity.skill1Power = 0; entity.skill1Min = 0; entity.skill1Max = 0;
			entity.skill1Low = 0; entity.skill1High = 21; entity.skill2Id = 25; entity.skill2Rate = 40;
			entity.skill2Power = (byte)(20); entity.skill2Min = 9; entity.skill2Max = 17;
			entity.skill2Low = 0; entity.skill2High = 17; entity.skill3Id = 1000; entity.skill3Rate = 80;
			entity.skill3Low = 100; entity.skill3High = 100;
			break;
		case 31:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power = 4000;
			entity.active = 1; entity.moveSpeed = 6; entity.reach = 64; entity.actionRate = 30;
			entity.attack = 30; entity.defense = 35; entity.accuracy = 96;
			entity.skill1Id = 40;
			entity.skill1Power = 0; entity.skill1Rate = 80;
			entity.skill1Min = 0; entity.skill1Max = 0;
			entity.skill1Low = 0; entity.skill1High = 100; entity.skill2Id = 8300; entity.skill2Power = 60;
			entity.skill2Rate = 60;
			entity.skill2Min = 12; entity.skill2Max = 12;
			entity.skill2Low = 0; entity.skill2High = 100;
			entity.skill3Id = 8400; entity.skill3Power = (byte)(-30); entity.skill3Rate = 40;
			entity.skill3Min = 22; entity.skill3Max = 35; entity.skill3Count = 3;
			entity.skill3Low = 0; entity.skill3High = 100;
			break;
		case 32:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power = 800;
			entity.active = 1; entity.moveSpeed = 5; entity.reach = 64; entity.actionRate = 30;
			entity.attack = 9; entity.defense = 9; entity.accuracy = 95;
			entity.skill1Id = 10; entity.skill1Rate = 80;
			entity.skill1Power = 1; entity.skill1Min = 7; entity.skill1Max = 20;
			entity.skill1Low = 0; entity.skill1High = 21; entity.skill2Id = 15; entity.skill2Rate = 80;
			entity.skill2Power = 0; entity.skill2Min = 0; entity.skill2Max = 0; entity.skill2Count = 1;
			entity.skill2Low = 0; entity.skill2High = 12; entity.skill3Id = 15; entity.skill3Rate = 40;
			entity.skill3Power = 0; entity.skill3Min = 0; entity.skill3Max = 0; entity.skill3Count = 0;
			entity.skill2Low = 0; entity.skill2High = 0;
			break;
		case 33:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power = 300;
			entity.active = 1; entity.moveSpeed = 4; entity.reach = 50; entity.actionRate = 30;
			entity.attack = 6; entity.defense = 4; entity.accuracy = 85;
			entity.skill1Id = 3; entity.skill1Power = 10; entity.skill1Rate = 40;
			entity.skill1Min = 2; entity.skill1Max = 17;
			entity.skill1Low = 100; entity.skill1High = 100; entity.skill2Id = 4; entity.skill2Power = 0; entity.skill2Rate = 40;
			entity.skill2Min = 0; entity.skill2Max = 0;
			entity.skill2Low = 100; entity.skill2High = 100; entity.skill3Id = 7800; entity.skill3Power = 10; entity.skill3Rate = 60;
			entity.skill3Min = 5; entity.skill3Max = 5; entity.bonusSkill = 5;
			entity.skill3Low = 100; entity.skill3High = 100;
			BattleScreen.debugMode = true;
			break;
		case 34:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.power = 400;
			entity.active = 1; entity.moveSpeed = 4; entity.reach = 50; entity.actionRate = 30;
			entity.attack = 8; entity.defense = 8; entity.accuracy = 90;
			entity.skill1Id = 2; entity.skill1Power = 0; entity.skill1Rate = 40;
			entity.skill1Min = 0; entity.skill1Max = 0;
			entity.skill1Low = 100; entity.skill1High = 100; entity.skill2Id = 3; entity.skill2Power = 10; entity.skill2Rate = 40;
			entity.skill2Min = 25; entity.skill2Max = 29;
			entity.skill2Low = 100; entity.skill2High = 100; entity.skill3Id = 8000; entity.skill3Power = 12; entity.skill3Rate = 60;
			entity.skill3Min = 7; entity.skill3Max = 7; entity.bonusSkill = 1;
			entity.skill3Low = 100; entity.skill3High = 100;
			BattleScreen.hasHeroFive = true;
			break;
		case 36: /*FALLTHROUGH*/
		case 37: entity.layer = 0;
		case 38: /*FALLTHROUGH*/
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.priority = 1; entity.active = 1;
			entity.attack = (short)(3+BattleScreen.currentPiece); entity.actionRate = 0;
			break;
		case 40: entity.moveSpeed = 20; entity.waitTime = 0; /*FALLTHROUGH*/
		case 39:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 1; entity.active = 1;
			entity.attack = (short)(3+BattleScreen.currentPiece); entity.moveSpeed += 10;
			entity.actionRate = 100;
			break;
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.mode = 2; entity.priority = 1; entity.active = 1;
			break;
		case 51: entity.actionRate = 10; /*FALLTHROUGH*/
		case 52:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.priority = 1; entity.attackType = 4;
			entity.radius = 48; entity.power = 250; entity.active = 1;
			entity.actionRate += 40; entity.attack = (short)(3+BattleScreen.currentPiece);
			break;
		case 53:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.priority = 3; entity.attackType = 4;
			entity.power = 300; entity.active = 1; entity.actionRate = 100;
			break;
		case 54:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.priority = 1; entity.attackType = 3;
			entity.power = 100; entity.active = 1;
			break;
		case 61:
		case 62:
		case 63:
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.priority = 1; entity.active = 1;
			break;
		case 70:
		case 71:
		case 72:
		case 73:
		case 81:
		case 82:
		case 83:
		case 84:
			entity.body.bodyX = -18; entity.body.bodyHeight = 5;
			entity.mode = 3; entity.attackType = 3; entity.moveSpeed = 20;
			entity.active = 1;
			break;
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
			entity.body.bodyX = -18; entity.body.bodyHeight = 5;
			entity.mode = 3; entity.attackType = 3; entity.moveSpeed = 20;
			entity.active = 0;
			break;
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
			if(BattleScreen.itemHandles[entity.kind] == -1)
				BattleScreen.itemHandles[entity.kind] = ImageBank.loadImage("tx"+entity.kind);
		} else if(entity.kind >= 51 && entity.kind <= 54) {
			entity.power = 100+20*BattleScreen.currentPiece;
			if(entity.kind == 54) entity.power = 30+6*BattleScreen.currentPiece;
			if(BattleScreen.itemHandles[entity.kind-16] == -1)
				BattleScreen.itemHandles[entity.kind-16] = ImageBank.loadImage("tx"+(entity.kind-16));
		}
		if(entity.kind >= 6 && entity.kind <= 15) {
			entity.power = 50+(12+(BattleScreen.currentPiece-1)/4)*BattleScreen.currentPiece;
			entity.attack = (short)(3+BattleScreen.currentPiece);
			entity.defense = (short)(0+4*(BattleScreen.currentPiece/5)*(BattleScreen.currentPiece/5)/2);
			entity.waitTime = 20*(BattleScreen.currentPiece*6+100)/100;
			if(BattleScreen.hasBonus) {
				entity.defense = entity.defense > 35 ? (short)35 : entity.defense;
				entity.chainId = entity.power; entity.group = 2;
				entity.mode = 2;
			} else if(BattleScreen.currentPiece < 1) {
				entity.power = entity.power*3/2;
				entity.attack = (short)(entity.attack*3/2);
			}
		}
		if(entity.kind >= 16 && entity.kind <= 25) {
			entity.power = 50+(12+(BattleScreen.currentPiece-1)/4)*BattleScreen.currentPiece;
			entity.attack = (short)(3+BattleScreen.currentPiece);
			entity.defense = (short)(0+4*(BattleScreen.currentPiece/5)*(BattleScreen.currentPiece/5)/2);
			entity.waitTime = 60*(BattleScreen.currentPiece*6+100)/100;
			if(BattleScreen.hasBonus) {
				entity.defense = entity.defense > 35 ? (short)35 : entity.defense;
				entity.chainId = entity.power; entity.group = 2;
				entity.mode = 2;
			} else if(BattleScreen.currentPiece < 2) {
				entity.attack <<= 1;
			}
		}
		if(entity.kind >= 26 && entity.kind <= 35) {
			entity.power = (50+(12+(BattleScreen.currentPiece-1)/4)*BattleScreen.currentPiece)*12;
			entity.attack = (short)(3+BattleScreen.currentPiece);
			entity.defense = (short)(3+4*(BattleScreen.currentPiece/5)*(BattleScreen.currentPiece/5)/2);
			entity.waitTime = 300*(BattleScreen.currentPiece*6+100)/100;
			if(BattleScreen.hasBonus) {
				entity.defense = entity.defense > 40 ? (short)40 : entity.defense;
				entity.power /= 4;
				entity.chainId = entity.power; entity.group = 2;
				entity.mode = 2;
			}
		}
		if((entity.kind >= 41 && entity.kind <= 47) || (entity.kind >= 70 && entity.kind <= 84))
			entity.group = 0;
		if(entity.kind >= 85) {
			entity.body.bodyX = -18; entity.body.bodyHeight = 4;
			entity.group = 2; entity.priority = 1; entity.active = 1;
		}

	}

	// ================================================================
	// Spawn-dependent adjustments
	// ================================================================
	/** Adjusts an entity's stats from its spawn type and the current battle state. */
	public static void updateState(Entity entity) {
		switch(entity.kind) {
		case 40: case 53:
			if(entity.spawnType > 49 && entity.spawnType < 126)
				entity.actionRate = entity.spawnType;
			break;
		case 61:
			if(BattleScreen.keyBuffer[BattleScreen.counterIndex]%10 >= entity.spawnType)
				entity.group = 0;
			break;
		case 62: case 63:
			if(BattleScreen.keyBuffer[BattleScreen.counterIndex]/10 > 0)
				entity.group = 0;
			break;
		}
		if(entity.kind >= 16 && entity.kind <= 25 && entity.spawnType > 1)
			entity.power *= entity.spawnType<<1;
		if(entity.kind <= 5) {
			entity.spawnType = BattleScreen.stateB;
			entity.body.bodyX = -18; entity.body.bodyHeight = 5;
			entity.group = 2; entity.attackType = 3; entity.radius = 48; entity.active = 0;
			entity.moveSpeed = 6; entity.power = 80+entity.spawnType*20;
			entity.attack = (short)(4+cumulativeCost(BattleScreen.defaultDir-1));
			entity.defense = (short)(3+cumulativeCost(BattleScreen.defaultDir-1));
			BattleScreen.pauseFlag = (byte)(10+(BattleScreen.defaultDir-1)*15/10);
			BattleScreen.maxHealth = 100;
			switch(BattleScreen.stateA) {
			case 1:
				entity.attack += 3; entity.defense += 3;
				break;
			case 2:
				entity.power += 50; BattleScreen.maxHealth = 150; entity.attack += 8;
				break;
			case 3:
				entity.power += 150; entity.attack += 5; BattleScreen.pauseFlag += 20;
				break;
			case 4:
				entity.power += 300; BattleScreen.maxHealth = 200; entity.attack += 15;
				BattleScreen.pauseFlag += 5;
				break;
			}
			if(BattleScreen.chosenHero == 5) {
				entity.moveSpeed += 3;
				entity.power <<= 1; entity.attack <<= 1;
			}
			BattleScreen.lastTier = 3;
			if (BattleScreen.defaultDir > 1) BattleScreen.lastTier++;
			if (BattleScreen.defaultDir > 3) BattleScreen.lastTier++;
			if (BattleScreen.defaultDir > 5) BattleScreen.lastTier++;
		}
	}

	// ================================================================
	// Cumulative cost helper -- used when scaling attack and defense
	// ================================================================
	/**
	 * Sums a step value over n steps. Step value k is used k times in a row
	 * before it grows by one; values above 4 count as 3.
	 */
	public static int cumulativeCost(int n) {
		int total = 0, result = 1, rem = 1;
		for (int idx = 0; idx < n; idx++) {
			total += (result > 4) ? 3 : result;
			rem--;
			if (rem <= 0) {
				result++;
				rem = result;
			}
		}
		return total;
	}

	public static final int checkUnlock(int curStage, int level) {
		switch (curStage) {
		case 2:
			switch(level) {
			case 1:
				return ItemTable2.slots[1].type == 4 ? 2: 0;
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
	public static final int[] emptyList() {
		int[] checkpoints = new int[7];
		checkpoints[0] = 1;
		return checkpoints;
	}
	
	public static boolean containsType3(int curStage, int level) {
		int unlockIndex;	int[] checkpoints;
		if((checkpoints = emptyList())[0] == 1) return false;
		for (unlockIndex = 1; unlockIndex < checkpoints[0]; unlockIndex++)
			if(checkpoints[unlockIndex]<102 && ItemTable2.slots[checkpoints[unlockIndex]].type == 3)
				return true;
		return false;
	}
	
	public static boolean containsType1(int curStage, int level) {
		int unlockIndex;	int[] checkpoints;
		if((checkpoints = emptyList())[0] == 1) return false;
		for (unlockIndex = 1; unlockIndex < checkpoints[0]; unlockIndex++)
			if(ItemTable2.slots[checkpoints[unlockIndex]].type == 1 && checkpoints[unlockIndex]<102)
				return true;
		return false;
	}
}
