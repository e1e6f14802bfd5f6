/**
 * Gives each chunk type a numeric id as an instance field. The loader compares these fields
 * against header ids after readChunkHeader has folded them into 0 to 65534. Because the fields are
 * not static, each parse builds its own instance. The constructor also builds a label array and an
 * id array whose entries line up by position.
 */
public class ChunkIds {

	public int rgbFloat = 16;
	public int rgbByte = 17;
	public int project = 49725;
	public int materialLibrary = 15786;
	/**
	 * Id the first header of a stream must carry; parse rejects any stream whose first header has
	 * another id.
	 */
	public int main = 19789;
	/**
	 * A chunk with this id is entered rather than skipped: it is marked handled without reading,
	 * so its body is read next as child chunk headers.
	 */
	public int objectMesh = 15677;
	public int backgroundColor = 4608;
	public int ambientColor = 8448;
	/**
	 * Its body starts with a zero-terminated name, read by readString before any child chunks.
	 */
	public int objectBlock = 16384;
	/**
	 * Starts a new mesh in the renderer, but only when the loader runs with fullLoad set.
	 */
	public int triMesh = 16640;
	/**
	 * Read by readVertices into the most recently added mesh.
	 */
	public int vertexList = 16656;
	public int vertexFlagList = 16657;
	/**
	 * Read by readFaces, which needs that mesh's vertices to be in place already.
	 */
	public int faceList = 16672;
	public int faceMaterial = 16688;
	public int mappingsList = 16704;
	public int smoothings = 16720;
	public int matrix = 16736;
	public int meshColor = 16741;
	public int textureInfo = 16752;
	public int light = 17920;
	public int spotlight = 17936;
	public int camera = 18176;
	public int cameraRange = 18208;
	public int hierarchy = 20224;
	public int viewportInfo = 28673;
	public int material = 45055;
	public int materialName = 40960;
	public int materialAmbient = 40976;
	public int materialDiffuse = 40992;
	public int materialSpecular = 41008;
	public int textureMap = 41472;
	public int bumpMap = 41520;
	public int mapFilename = 41728;
	public int keyframerData = 45056;
	public int ambientKey = 45057;
	public int trackInfo = 45058;
	/**
	 * Also entered without reading, so the bytes after its header are read as the next chunk
	 * header.
	 */
	public int trackObjName = 45072;
	public int pivotPoint = 45075;
	public int positionKeys = 45088;
	public int rotationKeys = 45089;
	public int scaleKeys = 45090;
	public int morphKeys = 45094;
	public int hideKeys = 45097;
	public int objectNumber = 45104;
	public int cameraTrack = 45059;
	public int fovTrack = 45091;
	public int rollTrack = 45092;
	public int cameraTargetTrack = 45060;
	public int pointlightTrack = 45061;
	public int pointlightTargetTrack = 45062;
	public int spotlightTrack = 45063;
	public int frames = 45064;
	public int materialShading = 41216;

	public ChunkIds() {
		// Labels in the same order as the ids array below, so names[i] describes ids[i]; the label
		// "Ambient color" appears twice, once for ambientColor and once for materialAmbient.
		String[] names = {
			"RGB float",
			"RGB byte",
			"Project",
			"Material Library",
			"Main",
			"Object Mesh",
			"Background color",
			"Ambient color",
			"Object Block",
			"Tri-Mesh",
			"Vertex list",
			"Vertex flag list",
			"Face list",
			"Mesh color",
			"Face material",
			"Mappings list",
			"Texture info",
			"Smoothings",
			"Matrix",
			"Light",
			"Spotlight",
			"Camera",
			"Camera Range",
			"Hierarchy",
			"Viewport info",
			"Material",
			"Material name",
			"Ambient color",
			"Diffuse color",
			"Specular color",
			"Texture map",
			"Bump map",
			"Map filename",
			"Keyframer data",
			"Ambient key",
			"Track info",
			"Frames",
			"Track Obj. Name",
			"Pivot point",
			"Position keys",
			"Rotation keys",
			"Scale keys",
			"Morph keys",
			"Hide keys",
			"Object number",
			"Camera track",
			"Camera target track",
			"Pointlight track",
			"Pointlight target track",
			"Spotlight track",
			"FOV track",
			"Roll track",
			"Material shading"
		};
		// Built from the fields after their initializers have run, so it holds the values declared
		// above.
		int[] ids = {
			rgbFloat,
			rgbByte,
			project,
			materialLibrary,
			main,
			objectMesh,
			backgroundColor,
			ambientColor,
			objectBlock,
			triMesh,
			vertexList,
			vertexFlagList,
			faceList,
			meshColor,
			faceMaterial,
			mappingsList,
			textureInfo,
			smoothings,
			matrix,
			light,
			spotlight,
			camera,
			cameraRange,
			hierarchy,
			viewportInfo,
			material,
			materialName,
			materialAmbient,
			materialDiffuse,
			materialSpecular,
			textureMap,
			bumpMap,
			mapFilename,
			keyframerData,
			ambientKey,
			trackInfo,
			frames,
			trackObjName,
			pivotPoint,
			positionKeys,
			rotationKeys,
			scaleKeys,
			morphKeys,
			hideKeys,
			objectNumber,
			cameraTrack,
			cameraTargetTrack,
			pointlightTrack,
			pointlightTargetTrack,
			spotlightTrack,
			fovTrack,
			rollTrack,
			materialShading
		};
	}

}
