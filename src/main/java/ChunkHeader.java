/**
 * Holds one chunk's id and byte length, filled in by the loader's readChunkHeader.
 */
public class ChunkHeader {

	public int id;
	public int length;

}
