package net.ralbevio.hearingtest.freqdiff;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.ralbevio.netlog.session.FreqDiffResultsEntry;

/*
 * This class stores the tests results for the frequency discrimination test for
 * the purpose of communicating the test state between activities and the
 * 'test' activity, Test. Since this object is responsible for storing and
 * retrieving the test state data, it is responsible for formating the data so
 * that it can be encoded into a byte array.
 * 
 * The state encoding / decoding routines implemented here allow the test state
 * to be saved and restored in the event of the activity being shutdown due to
 * the user rotating the screen or some other action.
 * 
 */
public class TestState {
    
    // The key value for encoding the test state.
    public final static String TEST_STATE_KEY = "test_state";

    // Singleton statics.
    private static TestState singleton = null;

    /**
     * Synchronized so concurrent first calls all get the same instance.
     */
    public static synchronized TestState getSingleton() {
        if (singleton == null)
            singleton = new TestState();
        return TestState.singleton;
    }

    /**
     * The time taken for the user to read the instructions.
     */
    private float instructionTime;

    /**
     * The test results for the frequency discrimination test. This is an
     * abstract representation of the test result.
     */
    private ResultsContextualized results;

    /**
     * The basic constructor.
     */
    public TestState() {
        // A fresh state encodes as 12 bytes: the 4-byte instruction time plus the 8-byte zero time
        // that marks null results.
        this.setInstructionTime(0f);
        this.setResults(null);
    }

    /**
     * Stores the test duration for the instructions activity.
     * 
     * @param time
     *            the instruction phase time.
     */
    public void setInstructionTime(float time) {
        this.instructionTime = time;
    }

    /**
     * Recovers the test duration for the instructions activity.
     * 
     * @return the instruction phase time.
     */
    public float getInstructionTime() {
        return this.instructionTime;
    }

    /**
     * Stores the test results for the frequency discrimination test.
     * 
     * @param results
     *            the test results.
     */
    public void setResults(ResultsContextualized results) {
        this.results = results;
    }

    /**
     * Recovers the test results for the frequency discrimination test.
     * 
     * @return the frequency discrimination test results.
     */
    public ResultsContextualized getResults() {
        return this.results;
    }

    /**
     * Encodes the mutable state of the test into a byte array.
     * 
     * @return the test state encoding.
     */
    public byte[] encodeState() {
        // Allocate a buffer for the instruction time and the test results.
        byte[] store = new byte[4 + this.getResultsLength()];
        // The array size must equal exactly what encodeResults writes. If getResultsLength is off,
        // the result is trailing zero bytes or a BufferOverflowException.
        ByteBuffer encoder = ByteBuffer.wrap(store);
        // Big-endian, the ByteBuffer default set explicitly; decodeState must use the same order.
        encoder.order(ByteOrder.BIG_ENDIAN);

        // Encode the instruction time.
        encoder.putFloat(this.instructionTime);

        // Encode the results
        this.encodeResults(encoder);

        // Return the encoded test state.
        return encoder.array();
    }

    /**
     * Reads fields in exactly the order encodeState writes them. A buffer shorter than 12 bytes,
     * or one cut off inside the results, throws BufferUnderflowException, and results may be left
     * partly filled.
     */
    public void decodeState(byte[] store) {
        // Wrap the read-only data store.
        ByteBuffer decoder = ByteBuffer.wrap(store);
        decoder.order(ByteOrder.BIG_ENDIAN);

        // Decode the test meta-data.
        this.instructionTime = decoder.getFloat();

        // Decode the results portion of the state.
        this.decodeResults(decoder);
    }

    /**
     * Stores the test results to a byte buffer that is used to save the test
     * state.
     * 
     * @param encoder
     *            the encoder providing raw access to the buffer.
     */
    private void encodeResults(ByteBuffer encoder) {

        // The time of zero is reserved to indicate a null value.
        if (this.results != null) {

            // Store the header data.
            encoder.putLong(this.results.getTime());

            encoder.putFloat(this.results.getInstructionTime());
            encoder.putInt(this.results.getNumFalseDetections());
            encoder.putInt(this.results.getNumNoDiff());

            // Store the frequency difference data.
            float[] flts = this.results.getDiffs();
            // getDiffs and getFreqs must each hold at least 7 values; only the first 7 are
            // written.
            for (int i = 0; i < 7; i++)
                encoder.putFloat(flts[i]);

            // Store the frequency data.
            flts = this.results.getFreqs();
            for (int i = 0; i < 7; i++)
                encoder.putFloat(flts[i]);

            // Store the test results data.
            encoder.putInt(this.results.getResults().size());
            // Each entry takes 15 bytes: float diff, flag, float freq, flag, flag, int count, with
            // booleans as one byte 0 or 1. Any change here needs matching changes in decodeResults
            // and getResultsLength.
            for (FreqDiffResultsEntry.SoundResult r : this.results.getResults()) {
                encoder.putFloat(r.diff);
                encoder.put((byte) (r.diffDetected ? 0x01 : 0x00));
                encoder.putFloat(r.freq);
                encoder.put((byte) (r.headphones ? 0x01 : 0x00));
                encoder.put((byte) (r.isDifferent ? 0x01 : 0x00));
                encoder.putInt(r.numTimesPlayed);
            }
        } else {
            encoder.putLong(0);
        }
    }

    /**
     * Recovers the test results from a byte buffer previously encoded using the
     * state encoding method.
     * 
     * @param decoder
     *            the buffer wrapping the encoded state bundle.
     */
    private void decodeResults(ByteBuffer decoder) {

        // First decode the time.
        long time = decoder.getLong();
        // A stored time of 0 means null results, so a results object whose own time is 0 comes
        // back as null.
        if (time != 0) {
            // Create the test results storage object with the correct time.
            this.results = new ResultsContextualized(time);

            // Decode header data.
            this.results.setInstructionTime(decoder.getFloat());
            this.results.setNumFalseDetections(decoder.getInt());
            this.results.setNumNoDiff(decoder.getInt());

            // Decode the frequency difference data.
            float[] flts = new float[7];
            for (int i = 0; i < 7; i++)
                flts[i] = decoder.getFloat();
            this.results.setDiffs(flts);

            // Decode the frequency data.
            flts = new float[7];
            for (int i = 0; i < 7; i++)
                flts[i] = decoder.getFloat();
            this.results.setFreqs(flts);

            // Decode individual test results.
            int size = decoder.getInt();
            for (int i = 0; i < size; ++i) {
                // Entries are appended in encoded order, so trial order is kept. SoundResult is an
                // inner class, created through the results instance.
                FreqDiffResultsEntry.SoundResult r = this.results.new SoundResult();

                r.diff = decoder.getFloat();

                byte b = decoder.get();
                r.diffDetected = (b != 0x00);

                r.freq = decoder.getFloat();

                b = decoder.get();
                r.headphones = (b != 0x00);

                b = decoder.get();
                r.isDifferent = (b != 0x00);

                r.numTimesPlayed = decoder.getInt();

                // Append this result to the test results.
                this.results.getResults().add(r);
            }
        } else {
            this.results = null;
        }
    }

    /**
     * A helper method to dynamically determine the byte length of the results
     * section of the encoded test state.
     * 
     * @return the size in bytes of the results section of the encoded test
     *         state.
     */
    private int getResultsLength() {

        // The header is 8+4+4+4+28+28+4 = 80 bytes, plus 15 per entry. E.g. 25 entries give 455,
        // and encodeState adds 4 for the instruction time, 459 in total.
        return this.results == null ? 8 : 8 + 4 + 4 + 4 + 7 * 4 + 7 * 4 + 4
                + this.results.getResults().size() * 15;
    }
}
