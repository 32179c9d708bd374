/*
 * Prints the app's build identity from the BuildConfig constants, then one layout id from each of
 * two R classes as hex.
 */
import com.fenvitra.chessuniverse.BuildConfig;

/** Prints the app's build identity and one layout id from each R class. */
public class BuildInfo {
  public static void main(String[] args) {
    System.out.println("application id: " + BuildConfig.APPLICATION_ID);
    System.out.println("version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
    System.out.println("build type: " + BuildConfig.BUILD_TYPE);
    // %08x keeps leading zeros, so an id prints at full width, for example 0x7f0b0012.
    System.out.printf("native share dialog layout: 0x%08x%n", com.qualarel.unity.R.layout.native_share_grid_view);
    System.out.printf("privacy sheet layout: 0x%08x%n", io.bidmachine.rendering.R.layout.bm_privacy_sheet);
  }
}
