/*
 * Names the four QR error-correction levels, each carrying a two-bit code that differs from its
 * declaration order.
 */
package app.barcode.core.qrcode.correction;

public enum CorrectionLevel {
    L(1),
    M(0),
    Q(3),
    H(2);
    
    private final int code;

    static {
        // levels ordered by their two-bit code
        CorrectionLevel[] byCode = {M, L, H, Q};
    }

    private CorrectionLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
