public class ScratchArea {
}
