/*
 * Turns a wallet request into a validated action: a token approval, a direct single-pool swap, or
 * raw router calldata. decode looks at a DappEnvelope's target and four-byte selector and sends it
 * to the envelope constructor, to approve or to swap. Those methods normalize addresses through
 * nonzero and check amounts with Payment.check, throwing on the first failure. The pool
 * constructor instead assembles router calldata itself from a quoted pool. Its result, like the
 * envelope form, carries websiteData and websiteValue for sending. Actions are immutable, and
 * fields a form does not use are null or zero.
 */
package fyi.gh0st.wallet;

import java.math.BigInteger;
import java.util.Locale;

public final class DappAction {
/**
 * Equals 2^256 − 1, the largest unsigned 256-bit value; approve accepts it for only one spender
 * and rejects anything larger.
 */
public static final BigInteger MAX_UINT256 = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE);
/**
 * Which fields are filled depends on the constructor: approvals leave websiteData null and swap
 * false, the envelope form leaves the token fields and amounts null with fee 0, and routerGasHint
 * is set only from an envelope.
 */
public final boolean swap; public final String from, tokenIn, tokenOut, spender; public final BigInteger amount, minOut, routerGasHint, websiteValue; public final int fee; public final String websiteData;

/**
 * Builds complete router calldata for swapping through pool p between the native coin, written as
 * the zero address, and one token. Both amounts must be positive and fit in 128 bits, so 2^128
 * fails while 2^128 − 1 passes.
 */
public DappAction(String from,String tokenIn,String tokenOut,BigInteger amount,BigInteger minOut,RouteQuotes.Pool p,BigInteger deadline){
    swap=true; this.from=nonzero(from); spender=WebsiteRoute.CURRENT; fee=p.fee; this.tokenIn=tokenIn; this.tokenOut=tokenOut; this.amount=amount; this.minOut=minOut; routerGasHint=null;
    // Native value sent with the call equals amount only when the native coin is the input side;
    // selling a token for it sends zero value.
    websiteValue="0x0000000000000000000000000000000000000000".equals(tokenIn)?amount:BigInteger.ZERO;
    // The ^ binds tighter than &&, so this demands exactly one zero-address side: zero-to-token or
    // token-to-zero passes, while token-to-token or zero-to-zero fails.
    Payment.check("0x0000000000000000000000000000000000000000".equals(tokenIn)^"0x0000000000000000000000000000000000000000".equals(tokenOut)&&!"0x0000000000000000000000000000000000000000".equals(Payment.address(this.from)),"Choose an ETH pair and a receiving account.");
    Payment.check(amount.signum()>0&&amount.bitLength()<=128&&minOut.signum()>0&&minOut.bitLength()<=128,"Swap amount or minimum exceeds the supported range.");
    // token is the non-native side of the pair; the pool key or path is built around it.
    boolean nativeIn="0x0000000000000000000000000000000000000000".equals(tokenIn); String token=nativeIn?tokenOut:tokenIn;
    // Both branches set data to the command bytes and v to the encoded inputs. Without a hook the
    // path is tokenA, then the fee as six hex digits, then tokenB, with DexRouter.WETH standing in
    // for the native side; a fee of 3000 becomes 000bb8.
    String data;String v;
    // Hooked pools are addressed by a pool key; other pools by an encoded token/fee/token path.
    if(p.hook!=null){String key=NativeSwap.key(p.fee,p.spacing,token,p.hook);
      // The direction word is 1 when the native coin is sold and 0 otherwise, and amount and
      // minOut follow as full words.
      String exact=WebsiteRoute.word(32)+key+WebsiteRoute.word(nativeIn?1:0)+ChainCodec.uintWord(amount)+ChainCodec.uintWord(minOut)+WebsiteRoute.word(0)+WebsiteRoute.word(320)+WebsiteRoute.word(0);
      String hop=ChainCodec.addrWord(tokenIn)+ChainCodec.uintWord(amount)+WebsiteRoute.word(1),settle=ChainCodec.addrWord(tokenOut)+ChainCodec.addrWord(this.from)+WebsiteRoute.word(0),path=NativeSwap.blob("0b060e");
      // The second leading word is 64 plus half the length of path, so it shifts whenever path
      // changes size; the nested inputs follow path.
      v=NativeSwap.inputs(WebsiteRoute.word(64)+WebsiteRoute.word(64+path.length()/2)+path+NativeSwap.inputs(hop,exact,settle));data=NativeSwap.blob("10");}
    else{String a=nativeIn?DexRouter.WETH:token,b=nativeIn?token:DexRouter.WETH; String path=NativeSwap.blob(a.substring(2)+String.format(Locale.ROOT,"%06x",p.fee)+b.substring(2)); String args=(nativeIn?ChainCodec.addrWord(this.from):WebsiteRoute.word(2))+ChainCodec.uintWord(amount)+ChainCodec.uintWord(minOut)+WebsiteRoute.word(192)+WebsiteRoute.word(nativeIn?0:1)+WebsiteRoute.word(192+path.length()/2)+path+WebsiteRoute.word(0); data=NativeSwap.blob(nativeIn?"0b00":"000c"); v=nativeIn?NativeSwap.inputs(WebsiteRoute.word(2)+ChainCodec.uintWord(amount),args):NativeSwap.inputs(args,ChainCodec.addrWord(this.from)+ChainCodec.uintWord(minOut));}
    // Router call with commands, inputs and deadline.
    data="0x3593564c"+WebsiteRoute.word(96)+WebsiteRoute.word(96+data.length()/2)+ChainCodec.uintWord(deadline)+data+v;
    // The final calldata is the selector, a word of 96, a word of 96 plus half of data's length,
    // the deadline word, then data and v. It is passed through WebsiteRoute.checked before being
    // kept.
    websiteData=WebsiteRoute.checked(data);
}

/**
 * Stores its arguments without checks; approve and swap validate before calling it, so any other
 * caller must do the same.
 */
public DappAction(boolean swap,String from,String tokenIn,String tokenOut,String spender,BigInteger amount,BigInteger minOut,int fee){
    this.routerGasHint=null;this.websiteData=null;this.websiteValue=BigInteger.ZERO;
    this.swap=swap;this.from=from;this.tokenIn=tokenIn;this.tokenOut=tokenOut;this.spender=spender;this.amount=amount;this.minOut=minOut;this.fee=fee;
}

/**
 * Wraps calldata already bound for the router. Data is kept as sent after WebsiteRoute.checked,
 * and value and gas hint come from the envelope. Token fields stay null, so code reading amount
 * must first check which form it holds.
 */
public DappAction(DappEnvelope r){routerGasHint=r.routerGasHint;swap=true;from=r.from;spender=r.target;websiteData=WebsiteRoute.checked(r.data);websiteValue=r.value;tokenIn=null;tokenOut=null;amount=null;minOut=null;fee=0;}
public static String nonzero(String value){
    // Callers get back the Payment.address form, not their raw input.
    value=Payment.address(value);Payment.check(!"0x0000000000000000000000000000000000000000".equals(value),"A nonzero contract or wallet address is required.");return value;}
public static DappAction approve(String from,String token,String spender,BigInteger amount){
    // Also rejects an approval where the wallet is its own token or spender.
    from=nonzero(from);token=nonzero(token);spender=nonzero(spender);Payment.check(!from.equals(token)&&!from.equals(spender),"Choose a token and spender distinct from your wallet.");
    // The maximum allowance is accepted only for this one spender.
    boolean allowed=amount!=null&&amount.signum()>=0&&(amount.compareTo(MAX_UINT256)<0||amount.equals(MAX_UINT256)&&"0x000000000022d473030f116ddee9f6b43ac78ba3".equals(spender));
    // Zero passes and revokes. Null, negative values and values above 2^256 − 1 fail. 2^256 − 1
    // itself fails unless the spender matches the single listed address.
    Payment.check(allowed,"Unlimited approvals are disabled. Request a finite amount or zero to revoke.");
    // Approvals put the token in tokenIn and fill tokenOut with the zero address, minOut with zero
    // and fee with 0.
    return new DappAction(false,from,token,"0x0000000000000000000000000000000000000000",spender,amount,BigInteger.ZERO,0);
}
public static DappAction swap(String from,String tokenIn,String tokenOut,int fee,BigInteger amount,BigInteger minOut){
    // Route rules for the pair, amount and fee are enforced by DexRouter.requireRoute before the
    // local checks.
    from=nonzero(from);tokenIn=nonzero(tokenIn);tokenOut=nonzero(tokenOut);DexRouter.requireRoute(tokenIn,tokenOut,amount,fee);
    // minOut must be positive and fit in 256 bits.
    Payment.check(!from.equals(tokenIn)&&!from.equals(tokenOut),"Your wallet cannot be a swap token.");Payment.check(minOut.signum()>0&&minOut.bitLength()<=256,"Specify a positive minimum amount to receive.");
    // The spender recorded for a swap is DexRouter.ROUTER.
    return new DappAction(true,from,tokenIn,tokenOut,DexRouter.ROUTER,amount,minOut,fee);
}
/**
 * Returns null for plain value transfers and token transfer calls, so no action is derived from
 * them; any other unrecognized call throws.
 */
public static DappAction decode(DappEnvelope r){
    // Router calls with a recognized selector are checked first and keep their raw calldata; every
    // later branch decodes fixed-size arguments.
    if(WebsiteRoute.router(r.target)&&WebsiteRoute.selector(r.data))return new DappAction(r);
    // Plain value transfers and ERC-20 transfer(address,uint256) calls are not decoded.
    if(r.data.equals("0x")||r.data.regionMatches(true,0,"0xa9059cbb",0,10))return null;
    // ERC-20 approve(address,uint256), selector 0x095ea7b3.
    if(r.data.regionMatches(true,0,"0x095ea7b3",0,10)){r.exactWords(2);return approve(r.from,r.target,r.address(0),r.number(1));}
    // Uniswap V3 single-pool swap on the router.
    Payment.check(r.target.equals(DexRouter.ROUTER)&&r.data.regionMatches(true,0,"0x04e45aaf",0,10),"Unsupported contract call. Use a direct Uniswap V3 single-pool swap or a standard ERC-20 approval.");
    // Seven words: tokenIn, tokenOut, fee, recipient, amount, minimum and price limit, with zero
    // native value. The recipient in word 3 must be the sender or the single listed constant.
    r.exactWords(7);String recipient=r.address(3);Payment.check(recipient.equals(r.from)||"0x0000000000000000000000000000000000000001".equals(recipient),"The swap must deliver its tokens to your smart account.");
    // The fee must fit in 24 bits, at most 16777215, so intValue cannot overflow.
    Payment.check(r.number(6).signum()==0,"This wallet cannot preserve a custom pool price limit.");BigInteger fee=r.number(2);Payment.check(fee.bitLength()<=24,"Invalid pool fee.");
    // Re-validates the decoded fields through swap, so decoded and directly built swaps obey the
    // same rules.
    return swap(r.from,r.address(0),r.address(1),fee.intValue(),r.number(4),r.number(5));
}
}
