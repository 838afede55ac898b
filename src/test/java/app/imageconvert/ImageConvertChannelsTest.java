/*
 * Drives the three image channels through the launched app, using real encoded files whose
 * quarters are red, green, blue and yellow. It then checks the reported sizes, the error codes and
 * the colour at each quarter's centre. Resize, origin and asset requests answer true at once and
 * deliver results later as messages, which awaitSent polls for. SENDER_SAVE_IMAGE_WITH_PATH_MAXLEN
 * returns its result in the reply itself. Expected sizes keep the aspect ratio, fit the longer
 * side to maxLen and never enlarge a smaller picture.
 */
package app.imageconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cyvaza.pixcheese.AppHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The three image channels as MainActivity attaches them, on pictures of known size and colours. */
@RunWith(RobolectricTestRunner.class)
public class ImageConvertChannelsTest {
    /**
     * Requests go in under these channel names, and results come back on the same names.
     */
    private static final String RESIZE = "com.cyvaza.pixcheese.image_convert_service";
    private static final String ORIGIN = "com.cyvaza.pixcheese.origin_entity_convert_service";
    private static final String ASSET = "com.cyvaza.pixcheese.asset_entity_convert_service";
    /** Top-left, top-right, bottom-left and bottom-right quarters of every source picture. */
    private static final int[] QUARTERS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /**
     * app.success calls a channel method and gives back its reply, while app.sent lists what the
     * app has sent on a channel under a method name.
     */
    @Rule
    public final AppHarness app = new AppHarness();
    /**
     * Output paths under out/ and thumbs/ are never created by the test, so the channels must
     * create missing parent directories.
     */
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void launch() {
        app.launch();
    }

    private File picture(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int q = 0; q < 4; q++) {
            paint.setColor(QUARTERS[q]);
            // Quarter q takes column q % 2 and row q / 2; for q = 3 on 600x400 the rect is
            // (300,200)-(600,400), the yellow bottom-right.
            canvas.drawRect(q % 2 * width / 2f, q / 2 * height / 2f, (q % 2 + 1) * width / 2f, (q / 2 + 1) * height / 2f, paint);
        }
        File file = new File(dir.getRoot(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // Names ending in .png stay lossless, and all others become JPEG at quality 95, which
            // is why colours are compared with a tolerance.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private File notAPicture() throws IOException {
        File file = new File(dir.getRoot(), "text.jpg");
        // Text bytes under a .jpg name, so the conversion must fail on content, not on extension.
        Files.write(file.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void assertColor(int expected, int actual) {
        // Checks the blue, green and red bytes (shifts 0, 8, 16) and ignores alpha; each must
        // differ by under 24, so red 0xff0000 accepts 0xf01005 (diffs 15, 16, 5).
        for (int shift = 0; shift < 24; shift += 8) {
            int e = expected >> shift & 0xff;
            int a = actual >> shift & 0xff;
            assertTrue(String.format("#%06x is not #%06x", actual & 0xffffff, expected & 0xffffff), Math.abs(e - a) < 24);
        }
    }

    /** The centre of quarter q of a width x height picture, as {x, y}. */
    private static int[] centre(int q, int width, int height) {
        // Centres sit a quarter of a side in, away from the borders where scaling and JPEG mix
        // colours; q = 3 on 150x100 gives (112, 75).
        return new int[]{(q % 2 * 2 + 1) * width / 4, (q / 2 * 2 + 1) * height / 4};
    }

    /** Checks an output file's real size and the colour of each quarter against the source's. */
    private static void assertPicture(String path, int width, int height) {
        Bitmap out = BitmapFactory.decodeFile(path);
        assertEquals(width, out.getWidth());
        assertEquals(height, out.getHeight());
        for (int q = 0; q < 4; q++) {
            int[] c = centre(q, width, height);
            assertColor(QUARTERS[q], out.getPixel(c[0], c[1]));
        }
    }

    /** An RGBA pixel of a RESPONSE_IMAGE_RESIZE's data, as a colour. */
    private static int rgba(Map<?, ?> info, int x, int y) {
        byte[] data = (byte[]) info.get("data");
        // Rows are stride bytes apart and pixels are 4 bytes in R, G, B order; & 0xff undoes
        // Java's signed bytes. At stride 600, pixel (112, 75) starts at 45000 + 448 = 45448.
        int i = y * (Integer) info.get("stride") + x * 4;
        return Color.rgb(data[i] & 0xff, data[i + 1] & 0xff, data[i + 2] & 0xff);
    }

    private static Map<String, Object> resizeArgs(File source, int maxLen) {
        Map<String, Object> args = new HashMap<>();
        args.put("imagePath", source.getPath());
        args.put("maxLen", maxLen);
        args.put("format", 0);
        args.put("checkJpegWarnEOF", 0);
        args.put("minSupportSize", 128);
        return args;
    }

    private List<Object> awaitSent(String channel, String method, int count) {
        // Polls for up to 10 s and then returns every message so far, which can be more than
        // count.
        assertTrue(method + " x" + count, AppHarness.await(() -> app.sent(channel, method).size() >= count, 10000));
        return app.sent(channel, method);
    }

    @Test
    public void resizeSendsTheSourceScaledDownAsRgba() throws IOException {
        File source = picture("wide.png", 600, 400);
        // This call only answers true. At maxLen 150, 600x400 scales by a quarter to 150x100, sent
        // later as RGBA with stride 600 and 60000 bytes.
        assertEquals(true, app.success(RESIZE, "REQUEST_IMAGE_RESIZE", resizeArgs(source, 150)));
        Map<?, ?> response = (Map<?, ?>) awaitSent(RESIZE, "RESPONSE_IMAGE_RESIZE", 1).get(0);
        assertEquals(source.getPath(), response.get("imagePath"));
        Map<?, ?> info = (Map<?, ?>) response.get("imageInfo");
        assertEquals(0, info.get("errorCode"));
        assertEquals(600, info.get("oriWidth"));
        assertEquals(400, info.get("oriHeight"));
        assertEquals(150, info.get("width"));
        assertEquals(100, info.get("height"));
        assertEquals(4, info.get("channel"));
        assertEquals(150 * 4, info.get("stride"));
        assertEquals(150 * 100 * 4, ((byte[]) info.get("data")).length);
        for (int q = 0; q < 4; q++) {
            int[] c = centre(q, 150, 100);
            assertColor(QUARTERS[q], rgba(info, c[0], c[1]));
        }
    }

    @Test
    public void resizeListAnswersEachPictureAndNullForANonPicture() throws IOException {
        File jpeg = picture("photo.jpg", 800, 600);
        File small = picture("small.jpg", 100, 80);
        List<Map<String, Object>> list = Arrays.asList(resizeArgs(jpeg, 200), resizeArgs(small, 300),
                resizeArgs(notAPicture(), 300));
        assertEquals(true, app.success(RESIZE, "REQUEST_IMAGE_RESIZE_LIST", Map.of("imageList", list)));
        Map<Object, Map<?, ?>> byPath = new HashMap<>();
        // Keyed by imagePath so the check doesn't depend on arrival order; the non-picture's null
        // message lands under HashMap's null key.
        for (Object response : awaitSent(RESIZE, "RESPONSE_IMAGE_RESIZE", 3)) {
            byPath.put(response == null ? null : ((Map<?, ?>) response).get("imagePath"),
                    response == null ? null : (Map<?, ?>) ((Map<?, ?>) response).get("imageInfo"));
        }
        assertTrue(byPath.containsKey(null));
        // At maxLen 200, 800x600 becomes 200x150, and (150, 112) is the centre of the yellow
        // quarter. At maxLen 300, 100x80 stays unenlarged.
        assertEquals(Arrays.asList(200, 150), Arrays.asList(byPath.get(jpeg.getPath()).get("width"), byPath.get(jpeg.getPath()).get("height")));
        assertColor(QUARTERS[3], rgba(byPath.get(jpeg.getPath()), 150, 112));
        assertEquals(Arrays.asList(100, 80), Arrays.asList(byPath.get(small.getPath()).get("width"), byPath.get(small.getPath()).get("height")));
    }

    @Test
    public void resizeListAnswersEveryItemWhenOneLeavesOutAField() throws IOException {
        File first = picture("first.jpg", 400, 300);
        File second = picture("second.jpg", 200, 100);
        Map<String, Object> bare = resizeArgs(first, 200);
        // Even with this field left out, both paths must come back, so one incomplete item doesn't
        // stop the list.
        bare.remove("checkJpegWarnEOF");
        assertEquals(true, app.success(RESIZE, "REQUEST_IMAGE_RESIZE_LIST",
                Map.of("imageList", Arrays.asList(bare, resizeArgs(second, 100)))));
        List<Object> paths = new java.util.ArrayList<>();
        for (Object response : awaitSent(RESIZE, "RESPONSE_IMAGE_RESIZE", 2)) {
            paths.add(((Map<?, ?>) response).get("imagePath"));
        }
        assertTrue(paths.contains(first.getPath()) && paths.contains(second.getPath()));
    }

    @Test
    public void cancelAllTasksDropsAPendingResize() throws IOException {
        // The large source is meant to leave the first resize still pending when CANCEL_ALL_TASKS
        // arrives.
        File big = picture("big.png", 4000, 3000);
        File small = picture("next.png", 40, 30);
        app.success(RESIZE, "REQUEST_IMAGE_RESIZE", resizeArgs(big, 100));
        assertEquals(true, app.success(RESIZE, "CANCEL_ALL_TASKS", null));
        app.success(RESIZE, "REQUEST_IMAGE_RESIZE", resizeArgs(small, 100));
        assertEquals(small.getPath(), ((Map<?, ?>) awaitSent(RESIZE, "RESPONSE_IMAGE_RESIZE", 1).get(0)).get("imagePath"));
        // False means no second response came within 1.5 s, so the cancelled picture never
        // answered.
        assertFalse(AppHarness.await(() -> app.sent(RESIZE, "RESPONSE_IMAGE_RESIZE").size() > 1, 1500));
    }

    @Test
    public void originConvertWritesEachItemAndEchoesIt() throws IOException {
        File source = picture("origin.jpg", 800, 600);
        File out = new File(dir.getRoot(), "out/origin.jpg");
        File badOut = new File(dir.getRoot(), "out/text.jpg");
        List<Map<String, Object>> list = Arrays.asList(
                Map.of("rawPath", source.getPath(), "rawOriginPath", out.getPath(), "maxLen", 400, "needCrop", false, "id", "a"),
                Map.of("rawPath", notAPicture().getPath(), "rawOriginPath", badOut.getPath(), "maxLen", 400, "needCrop", false, "id", "b"));
        // After INIT, replies come as RECEIVE_ASSETS_ORIGIN_CONVERT messages in list order, each
        // wrapping a result map.
        assertEquals(true, app.success(ORIGIN, "ASSET_ORIGIN_CONVERT_INIT", null));
        assertEquals(true, app.success(ORIGIN, "SENDER_ASSETS_ORIGIN_CONVERT", Map.of("rawOriginList", list)));
        List<Object> results = awaitSent(ORIGIN, "RECEIVE_ASSETS_ORIGIN_CONVERT", 2);
        Map<?, ?> first = (Map<?, ?>) ((Map<?, ?>) results.get(0)).get("result");
        assertEquals("a", first.get("id"));
        assertEquals(0, first.get("errorCode"));
        assertEquals(800, first.get("oriWidth"));
        // size is the written file's byte length; at maxLen 400, 800x600 is stored as 400x300.
        assertEquals((int) out.length(), first.get("size"));
        assertPicture(out.getPath(), 400, 300);
        Map<?, ?> second = (Map<?, ?>) ((Map<?, ?>) results.get(1)).get("result");
        assertEquals("b", second.get("id"));
        assertEquals(-1, second.get("errorCode"));
        // A failed item answers -1 and leaves no output file behind.
        assertFalse(badOut.exists());
    }

    @Test
    public void saveWithMaxLenAnswersTheWrittenPictureOrMinusOne() throws IOException {
        File source = picture("tall.png", 600, 900);
        File out = new File(dir.getRoot(), "saved.jpg");
        // A HashMap copy is used because Map.of is immutable and the request is edited below.
        Map<String, Object> args = new HashMap<>(Map.of("filePath", source.getPath(), "targetFilePath", out.getPath(),
                "maxLen", 1500, "needCrop", false, "level", 6));
        // maxLen 1500 exceeds both sides of 600x900, so the picture keeps its own size.
        Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) app.success(ORIGIN, "SENDER_SAVE_IMAGE_WITH_PATH_MAXLEN", args)).get("result");
        assertEquals(0, result.get("errorCode"));
        assertEquals(Arrays.asList(600, 900), Arrays.asList(result.get("width"), result.get("height")));
        assertPicture(out.getPath(), 600, 900);

        args.put("filePath", new File(dir.getRoot(), "missing.jpg").getPath());
        args.put("maxLen", 300);
        result = (Map<?, ?>) ((Map<?, ?>) app.success(ORIGIN, "SENDER_SAVE_IMAGE_WITH_PATH_MAXLEN", args)).get("result");
        assertEquals(-1, result.get("errorCode"));

        // With the source still missing, a request without level must also answer -1 rather than
        // throw.
        args.remove("level");
        result = (Map<?, ?>) ((Map<?, ?>) app.success(ORIGIN, "SENDER_SAVE_IMAGE_WITH_PATH_MAXLEN", args)).get("result");
        assertEquals(-1, result.get("errorCode"));
    }

    @Test
    public void assetConvertWritesA300Thumbnail() throws IOException {
        File source = picture("asset.png", 600, 900);
        File thumb = new File(dir.getRoot(), "thumbs/asset.jpg");
        assertEquals(true, app.success(ASSET, "ASSET_ENTITY_CONVERT_INIT", null));
        assertEquals(true, app.success(ASSET, "SENDER_APP_ASSETS_CONVERT", Map.of("rawImageList",
                List.of(Map.of("rawPath", source.getPath(), "rawThumbPath", thumb.getPath(), "id", 7)))));
        // 600x900 becomes a 200x300 thumbnail with its longer side fitted to 300, and the numeric
        // id 7 comes back unchanged.
        Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) awaitSent(ASSET, "RECEIVE_APP_ASSETS_CONVERT", 1).get(0)).get("result");
        assertEquals(7, result.get("id"));
        assertEquals(0, result.get("errorCode"));
        assertEquals(900, result.get("oriHeight"));
        assertPicture(thumb.getPath(), 200, 300);
    }
}
