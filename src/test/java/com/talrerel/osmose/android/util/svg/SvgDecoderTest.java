/*
 * Decodes SVG text with SvgDecoder and turns the result into a PictureDrawable with
 * SvgDrawableTranscoder. It checks that the picture keeps the document's width and height, and
 * that a truncated document ends in an IOException with a fixed message.
 */
package com.talrerel.osmose.android.util.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.caverock.androidsvg.SVG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SvgDecoderTest {

    /**
     * Wraps the text's UTF-8 bytes as the stream the decoder reads.
     */
    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void svgIsDecodedAndTranscodedToAPictureOfItsSize() throws IOException {
        // Width and height 0 are passed as the requested size, yet the picture comes out 40 by 30.
        // Its size therefore comes from the document's own width and height attributes.
        Resource<SVG> svg = new SvgDecoder().decode(stream(
                "<svg xmlns='http://www.w3.org/2000/svg' width='40' height='30'>"
                        + "<rect width='40' height='30' fill='red'/></svg>"), 0, 0, new Options());
        Resource<PictureDrawable> drawable = new SvgDrawableTranscoder().transcode(svg, new Options());
        assertEquals(40, drawable.get().getPicture().getWidth());
        assertEquals(30, drawable.get().getPicture().getHeight());
    }

    @Test
    public void malformedSvgIsReportedAsIoException() {
        try {
            // "<svg" stops after the first tag name, so parsing cannot finish. The failure must
            // surface as an IOException carrying exactly this message.
            new SvgDecoder().decode(stream("<svg"), 0, 0, new Options());
            fail("no error for a truncated document");
        } catch (IOException expected) {
            assertEquals("Cannot load SVG from stream", expected.getMessage());
        }
    }
}
