/**
 * Steps through a fixed table of 80 (value, threshold) pairs, one pair per call. Each
 * advanceIfPassed call tests its argument against the current pair's threshold. When the threshold
 * is exceeded, current takes the pair's value and the cursor moves on. After the last pair,
 * finished stays true and every call returns false. current is -1 until the first pair is passed.
 */
public class ThresholdCursor {

	public int index;
	public boolean finished = false;
	public int current = -1;
	public int[] table;

	// table holds (value, threshold) pairs; steps to the next pair once the threshold is passed
	public final boolean advanceIfPassed(int value) {
		if (finished) {
			return false;
		} else if (value > table[index + 1]) {
			current = table[index];
			index += 2;
			// Because the table length is even, index lands exactly on it after the last pair.
			if (index == table.length)
				finished = true;
			return true;
		} else {
			return false;
		}
	}

	public ThresholdCursor() {
		// Entries not set below stay 0, including the value of most pairs and the last threshold
		// at index 159.
		int[] values = new int[160];
		values[1] = 7576;
		values[3] = 8377;
		values[5] = 8858;
		values[7] = 9177;
		values[9] = 9551;
		values[11] = 10345;
		values[13] = 10725;
		values[15] = 11259;
		values[17] = 11472;
		values[19] = 12166;
		values[21] = 12700;
		values[23] = 13074;
		values[25] = 13395;
		values[27] = 13940;
		values[29] = 14141;
		values[31] = 14569;
		values[33] = 14996;
		values[35] = 15316;
		values[37] = 16059;
		values[39] = 16539;
		values[41] = 16913;
		values[43] = 17233;
		values[45] = 17980;
		values[47] = 18461;
		values[49] = 18835;
		values[51] = 19155;
		values[53] = 19902;
		values[55] = 20382;
		values[57] = 20756;
		values[59] = 21076;
		values[61] = 21823;
		values[63] = 22090;
		values[65] = 22304;
		values[66] = 10;
		values[67] = 22998;
		values[68] = 1;
		values[69] = 23745;
		values[70] = 1;
		values[71] = 24225;
		values[72] = 1;
		values[73] = 24964;
		values[74] = 1;
		values[75] = 25679;
		values[76] = 1;
		values[77] = 26162;
		values[78] = 1;
		values[79] = 26895;
		values[80] = 1;
		values[81] = 27574;
		values[82] = 1;
		values[83] = 28075;
		values[84] = 1;
		values[85] = 28790;
		values[87] = 29523;
		values[89] = 30005;
		values[91] = 30722;
		values[93] = 31437;
		values[95] = 31920;
		values[97] = 32635;
		values[99] = 33350;
		values[101] = 33850;
		values[103] = 34656;
		values[105] = 35280;
		values[107] = 35745;
		values[109] = 36478;
		values[111] = 37193;
		values[113] = 37676;
		values[114] = 20;
		values[115] = 38409;
		values[117] = 56393;
		values[119] = 56493;
		values[121] = 56593;
		values[123] = 56893;
		values[125] = 57346;
		values[126] = 30;
		values[127] = 57597;
		values[129] = 58330;
		values[131] = 58794;
		values[133] = 59528;
		values[135] = 60260;
		values[137] = 60725;
		values[139] = 61440;
		values[141] = 62173;
		values[143] = 62638;
		values[145] = 63371;
		values[146] = 1;
		values[147] = 64092;
		values[148] = 1;
		values[149] = 64425;
		values[150] = 1;
		values[151] = 64586;
		values[152] = 1;
		values[153] = 64801;
		values[154] = 1;
		values[155] = 64944;
		values[156] = 1;
		values[157] = 65158;
		values[158] = 99;

		table = values;
	}

}
