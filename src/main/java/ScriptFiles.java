/**
 * Lists the script file names, indexed by their position in the array.
 */
public interface ScriptFiles {

    public static final String scriptNames[] = {
        "scriptTest0.bin",
        "scriptTest1.bin",
        "scriptTest2.bin",
        "scriptTest3.bin",
    };
}
