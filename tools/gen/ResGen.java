// Remakes every resource file in src/main/resources (placeholder art, strings, maps, tables, sounds):
//   javac -d /tmp/gen tools/gen/*.java && java -cp /tmp/gen ResGen src/main/resources
public class ResGen {
    public static void main(String[] a) throws Exception {
        java.io.File dir = new java.io.File(a.length > 0 ? a[0] : "src/main/resources");
        dir.mkdirs();
        Images.write(dir);
        Texts.write(dir);
        Levels.write(dir);
    }
}
