/*
 * Multiplies a secp256k1 point by a scalar using a comb table precomputed on the curve. Each
 * column reads every table entry under a mask. The result is built by doubling and adding over the
 * columns, then shifted by the stored offset, negated for negative scalars and checked before it
 * is returned.
 */
package fyi.gh0st.wallet;

import com.google.zxing.Result;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECCurve$AbstractFp;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointPreCompInfo;
import org.bouncycastle.math.ec.custom.sec.SecP256K1Curve;
import org.bouncycastle.math.ec.custom.sec.SecP256K1Curve$1;
import org.bouncycastle.math.ec.custom.sec.SecP256K1FieldElement;
import org.bouncycastle.math.ec.custom.sec.SecP256K1Point;
import org.bouncycastle.util.Pack;

/** Constant-time fixed-base comb multiplication on secp256k1. */
public final class FixedPointCombMultiplier {
    public ECPoint multiply(ECPoint p, BigInteger k) {
        int sign = k.signum();
        // A zero scalar or a point at infinity gives infinity without touching the table.
        if (sign == 0 || p.isInfinity()) {
            return ((SecP256K1Curve) p.curve).infinity;
        }

        BigInteger n = k.abs();
        ECCurve$AbstractFp curve = p.curve;
        BigInteger order = curve.order;
        // Without a known order, scalars are bounded at 257 bits.
        int size = order == null ? 257 : order.bitLength();
        if (n.bitLength() > size) {
            throw new IllegalStateException("fixed-point comb doesn't support scalars larger than the curve order");
        }

        ECPoint G = p;

        FixedPointPreCompInfo info = (FixedPointPreCompInfo)
                G.curve.precompute(G, "bc_fixed_point", new Result(G.curve, G));

        SecP256K1Curve$1 lookupTable = info.lookupTable;
        int width = info.width;

        // This is the number of comb columns, rounded up. For example, size 256 and width 5 give t
        // = 52 and d = 260 padded bits.
        int t = (size + width - 1) / width;

        int d = t * width;
        // Bit j of n sits in word j>>>5 at position j&31, as the loop below reads it.
        int[] a = Pack.fromBigInteger(d, n);

        int m = d - 1;

        ECPoint R = ((SecP256K1Curve) curve).infinity;

        for (int i = 0; i < t; ++i) {
            int secretIndex = 0;
            // Column i takes bits m-i, m-i-t, and so on down to 0. That is exactly width bits, one
            // per table dimension.
            for (int j = m - i; j >= 0; j -= t) {
                int secretBit = a[j >>> 5] >>> (j & 31);
                secretIndex ^= (secretBit >>> 1);
                secretIndex <<= 1;
                secretIndex ^= secretBit;
            }
            int index = 0;

            int[] x = new int[8];
            int[] y = new int[8];
            // Reads every table entry; the mask lets through only the entry numbered secretIndex.
            for (int completeIteration = 0, completeLen = lookupTable.val$len; completeIteration < completeLen; ++completeIteration) {
                // MASK is -1 only when completeIteration equals secretIndex, because 0 - 1 shifts
                // to all ones. Any other in-range XOR leaves a non-negative difference, which
                // shifts to 0.
                int MASK = ((completeIteration ^ secretIndex) - 1) >> 31;

                for (int bitPos = 0; bitPos < 8; ++bitPos) {
                    x[bitPos] ^= ((int[]) lookupTable.val$table)[index + bitPos] & MASK;
                    y[bitPos] ^= ((int[]) lookupTable.val$table)[index + 8 + bitPos] & MASK;
                }
                // Each entry spans 16 ints: eight for x, then eight for y.
                index += 16;
            }
            SecP256K1FieldElement secretX = new SecP256K1FieldElement(x);
            SecP256K1FieldElement secretY = new SecP256K1FieldElement(y);
            ECPoint secretLookup = new SecP256K1Point((SecP256K1Curve) lookupTable.this$0, secretX, secretY,
                    SecP256K1Curve.SECP256K1_AFFINE_ZS);
            // Each step computes R = 2R + entry, so columns are consumed from the highest bit
            // downward.
            R = R.twicePlus(secretLookup);
        }
        // The offset comes from the same precomputation info as the table, so the two must stay
        // paired.
        R = R.add(info.offset);

        // Sign is -1 here, since zero returned earlier; for k = -5 the result is -(5P).
        if (sign <= 0) {
            R = R.negate();
        }
        if (!R.implIsValid(false, false)) {
            throw new IllegalStateException("Invalid result");
        }
        return R;
    }
}
