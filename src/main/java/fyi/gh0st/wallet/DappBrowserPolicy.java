/*
 * Screens what a dapp page may do through the wallet: which origins it may come from and which
 * read-only RPC calls it may forward. origin reduces a URL to a canonical https origin or null.
 * readParams rebuilds the parameter array for a whitelisted read method from validated pieces
 * only, using block, quantity and address to check single values. Any value or field outside the
 * accepted shapes raises IllegalArgumentException, and JSON errors are rethrown unchanged rather
 * than wrapped.
 */
package fyi.gh0st.wallet;

import java.math.BigInteger;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DappBrowserPolicy {
/**
 * Hex chain id string, selected by Payload.ethereum.
 */
public static final String CHAIN=Payload.ethereum?"0x1":"0x1237";
/**
 * Only these read methods pass readParams; any other name is rejected before its parameters are
 * read.
 */
public static final HashSet<String> READS=new HashSet<>(Arrays.asList("eth_blockNumber","eth_gasPrice","eth_maxPriorityFeePerGas","eth_getBlockByNumber","eth_getTransactionByHash","eth_getTransactionCount","eth_call","eth_estimateGas","eth_getBalance","eth_getCode","eth_getTransactionReceipt"));

/**
 * Returns null on any failure, parse exceptions included, so callers treat null as a refused
 * origin.
 */
public static String origin(String u){
    try{if(u==null||u.length()>4096||u.indexOf('\\')>=0)return null;URI x=new URI(u);
        if(!"https".equalsIgnoreCase(x.getScheme())||x.getRawUserInfo()!=null||x.getHost()==null)return null;
        String h=x.getHost().toLowerCase(Locale.ROOT);int p=x.getPort();
        // The host must be dotted labels of letters, digits and hyphens. It may not be all digits
        // and dots, so IPv4 literals fail, and it may not carry a local-network suffix or be the
        // listed Android asset host. Port 0 and ports above 65535 fail.
        if(!h.matches("[a-z0-9-]+(?:\\.[a-z0-9-]+)+")||h.matches("[0-9.]+")||h.endsWith(".local")||h.endsWith(".localhost")||h.endsWith(".invalid")||h.endsWith(".internal")||h.equals("appassets.androidplatform.net")||p==0||p>65535)return null;
        // The raw authority must equal the lowercased host plus any explicit port, ignoring case,
        // which rejects authorities containing anything else.
        if(!(h+(p<0?"":":"+p)).equalsIgnoreCase(x.getRawAuthority()))return null;
        return "https://"+h+(p<0||p==443?"":":"+p);
    }catch(Exception e){return null;}
}

/**
 * Returns a new array built only from checked values, never the caller's array.
 */
public static JSONArray readParams(String m,JSONArray p){
    try{if(!READS.contains(m))throw new IllegalArgumentException("Unsupported read.");JSONArray a=new JSONArray();
        if("eth_blockNumber".equals(m)||"eth_gasPrice".equals(m)||"eth_maxPriorityFeePerGas".equals(m)){if(p.length()!=0)throw new IllegalArgumentException("This method takes no parameters.");}
        else if("eth_getBlockByNumber".equals(m)){if(p.length()!=2||!Boolean.FALSE.equals(p.get(1)))throw new IllegalArgumentException("Request a block without transaction bodies.");a.put(block(p.get(0))).put(false);}
        else if("eth_getTransactionReceipt".equals(m)||"eth_getTransactionByHash".equals(m)){if(p.length()!=1||!(p.get(0) instanceof String)||!p.getString(0).matches("0x[0-9a-fA-F]{64}"))throw new IllegalArgumentException("Expected a transaction hash.");a.put(p.get(0));}
        else{if(p.length()<1||p.length()>2)throw new IllegalArgumentException("Unexpected parameters.");
            // For calls, to is required and each field is copied only after checking. value
            // accepts up to 64 hex digits even with leading zeros, other quantities go through
            // quantity, and gasLimit is renamed gas. A second spelling of one quantity must agree
            // once normalized: gas 0x10 with gasLimit 16 passes, while differing values throw. gas
            // above 5,000,000, type above 2, a nonempty accessList, a foreign chainId, and data
            // and input given together all throw.
            if("eth_call".equals(m)||"eth_estimateGas".equals(m)){JSONObject o=p.getJSONObject(0),n=new JSONObject();n.put("to",address(o.get("to")));for(Iterator<String> it=o.keys();it.hasNext();){String k=it.next();Object v=o.get(k);switch(k){case"from":n.put(k,address(v));break;case"to":break;case"value":case"gas":case"gasLimit":case"gasPrice":case"maxFeePerGas":case"maxPriorityFeePerGas":case"type":case"nonce":BigInteger q=("value".equals(k)&&v instanceof String&&((String)v).matches("0x[0-9a-fA-F]{1,64}"))?new BigInteger(((String)v).substring(2),16):quantity(k,o);if("gasLimit".equals(k))k="gas";if("gas".equals(k)&&q.compareTo(BigInteger.valueOf(5_000_000L))>0)throw new IllegalArgumentException("Call exceeds the read budget.");if("type".equals(k)&&q.compareTo(BigInteger.valueOf(2))>0)throw new IllegalArgumentException("Unsupported transaction type.");String qs="0x"+q.toString(16);if(n.has(k)&&!qs.equals(n.optString(k)))throw new IllegalArgumentException("Conflicting quantities.");n.put(k,qs);break;case"data":case"input":if(!n.has("data")&&(v instanceof String)&&((String)v).length()<=32770&&(((String)v).length()&1)==0&&((String)v).matches("0x[0-9a-fA-F]*"))n.put("data",v);else throw new IllegalArgumentException("Invalid call data.");break;case"chainId":if(!BigInteger.valueOf(Payload.id()).equals(quantity(k,o)))throw new IllegalArgumentException("Unexpected network.");break;case"accessList":if(!(v instanceof JSONArray)||((JSONArray)v).length()!=0)throw new IllegalArgumentException("Unsupported access list.");n.put(k,v);break;default:throw new IllegalArgumentException("Unsupported call field.");}}
                // A missing gas limit is filled with 0x4c4b40, which is the 5,000,000 budget.
                if(!n.has("gas"))n.put("gas","0x4c4b40");a.put(n);}
            else a.put(address(p.get(0)));
            // A missing block argument becomes latest.
            a.put(p.length()==2?block(p.get(1)):"latest");}
        // Throwables, checked JSONException included, propagate unchanged through rethrow.
        return a;}catch(Throwable e){throw rethrow(e);}
}
/**
 * Allows the four block tags or a hex number of at most 18 characters with no leading zeros, so
 * 0x0 and 0x1a pass but 0x01 fails.
 */
public static String block(Object v){if(!(v instanceof String)||!("latest".equals(v)||"safe".equals(v)||"finalized".equals(v)||"pending".equals(v))&&(((String)v).length()>18||!((String)v).matches("0x(0|[1-9a-fA-F][0-9a-fA-F]{0,63})")))throw new IllegalArgumentException("Unsupported block number.");return (String)v;}
/**
 * Returns null when the key is absent. Accepts integral JSON numbers, hex without leading zeros,
 * or decimal text of up to 78 digits. The 256-bit bound still matters because 78 decimal digits
 * can exceed 2^256, and negative integers fail.
 */
public static BigInteger quantity(String k,JSONObject o)throws JSONException{if(!o.has(k))return null;Object v=o.get(k);BigInteger r;if(v instanceof Integer||v instanceof Long)r=BigInteger.valueOf(((Number)v).longValue());else if(v instanceof String&&((String)v).matches("0x(0|[1-9a-fA-F][0-9a-fA-F]{0,63})"))r=new BigInteger(((String)v).substring(2),16);else if(v instanceof String&&((String)v).matches("0|[1-9][0-9]{0,77}"))r=new BigInteger((String)v);else throw new IllegalArgumentException("Invalid "+k+".");if(r.signum()<0||r.bitLength()>256)throw new IllegalArgumentException("Invalid "+k+".");return r;}
/**
 * Checks only shape, 0x and 40 hex digits of either case, and returns the value unchanged.
 */
public static String address(Object v){if(!(v instanceof String)||!((String)v).matches("0x[0-9a-fA-F]{40}"))throw new IllegalArgumentException("Expected an EVM address.");return (String)v;}
// Rethrows any throwable, checked JSON errors included, unchanged.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)throws T{throw (T)thrown;}
}
