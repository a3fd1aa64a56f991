/*
 * Stand-in, for the tests only, for the WebView provider (Chromium on a device) behind
 * WebChromeClient.FileChooserParams.parseResult, which Robolectric lacks. Registered in
 * src/test/resources/robolectric.properties. On RESULT_OK it answers the picked URIs, the
 * intent's data or each item of its ClipData; else null.
 */
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    ClipData clip = data.getClipData();
    if (clip == null) return data.getData() == null ? null : new Uri[] {data.getData()};
    Uri[] uris = new Uri[clip.getItemCount()];
    for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
    return uris;
  }
}
