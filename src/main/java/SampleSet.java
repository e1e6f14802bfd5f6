/**
 * Holds five Sample objects, each created when the set is constructed.
 */
public class SampleSet {

	public Sample[] samples = new Sample[5];

	public SampleSet() {
		for (int i = 0; i < 5; i++) {
			samples[i] = new Sample();
		}
	}

}
