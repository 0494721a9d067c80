/*
 * Turns a text string into a QR code bitmap at least as large as requested. encode checks its
 * arguments, reads the error-correction level (default L) and quiet-zone margin (default 4) from
 * the hints, and has QrEncoder build the module grid. It then copies each dark module into a
 * square block of a PixelMatrix centred in the output. Each output side is the larger of the
 * request and the grid plus a margin on both sides.
 */
package app.barcode.core.qrcode;

import app.barcode.core.CodeFormat;
import app.barcode.core.CodeWriter;
import app.barcode.core.EncodeHint;
import app.barcode.core.EncodingException;
import app.barcode.core.matrix.PixelMatrix;
import app.barcode.core.qrcode.correction.CorrectionLevel;
import app.barcode.core.qrcode.encoder.ModuleMatrix;
import app.barcode.core.qrcode.encoder.QrEncoder;
import app.barcode.core.qrcode.encoder.QrSymbol;

import java.util.Map;

public final class QrWriter implements CodeWriter {
    @Override
    public PixelMatrix encode(String contents, CodeFormat format, int width, int height, Map<EncodeHint, ?> hints) throws EncodingException {
        boolean isEmpty = contents.isEmpty();
        int margin = 4;
        if (isEmpty) {
            throw new IllegalArgumentException("Found empty contents");
        } else if (format != CodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got ".concat(String.valueOf(format)));
        } else if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        } else {
            CorrectionLevel level = CorrectionLevel.L;
            if (hints != null) {
                if (hints.containsKey(EncodeHint.ERROR_CORRECTION)) {
                    // The hint may be the enum itself or its name, such as "Q"; any other text
                    // makes valueOf throw IllegalArgumentException.
                    level = CorrectionLevel.valueOf(hints.get(EncodeHint.ERROR_CORRECTION).toString());
                }
                if (hints.containsKey(EncodeHint.MARGIN)) {
                    margin = Integer.parseInt(hints.get(EncodeHint.MARGIN).toString());
                }
            }
            QrSymbol code = QrEncoder.encode(contents, level, hints);
            ModuleMatrix input = code.getMatrix();
            if (input != null) {
                int inputWidth = input.getWidth();
                int inputHeight = input.getHeight();
                int quietZone = margin << 1;
                int qrWidth = inputWidth + quietZone;
                int qrHeight = inputHeight + quietZone;
                // A zero or small request falls back to the padded grid size.
                int outputWidth = Math.max(width, qrWidth);
                int outputHeight = Math.max(height, qrHeight);
                // Integer division picks the largest whole scale that fits the padded grid on both
                // axes. Example: a 21-module grid with margin 4 needs 29, so a 100x100 request
                // gives scale 100/29 = 3.
                int scale = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
                // Padding centres the scaled grid without its margins, so the quiet zone is
                // whatever room is left: (100 - 63) / 2 = 18 in the example. With scale 1 and no
                // extra room it is (29 - 21) / 2 = 4, the margin.
                int leftPadding = (outputWidth - (inputWidth * scale)) / 2;
                int topPadding = (outputHeight - (inputHeight * scale)) / 2;
                PixelMatrix output = new PixelMatrix(outputWidth, outputHeight);
                int inputY = 0;
                while (inputY < inputHeight) {
                    int outputX = leftPadding;
                    for (int inputX = 0; inputX < inputWidth; inputX++) {
                        // Only modules equal to 1 are drawn; all others are skipped.
                        if (input.get(inputX, inputY) == 1) {
                            output.setRegion(outputX, topPadding, scale, scale);
                        }
                        outputX += scale;
                    }
                    inputY++;
                    // topPadding doubles as the running y offset, moving down one block per grid
                    // row.
                    topPadding += scale;
                }
                return output;
            }
            throw new IllegalStateException();
        }
    }
}
