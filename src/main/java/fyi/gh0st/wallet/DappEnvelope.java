/*
 * Validates a dapp's transaction request against the connected account and keeps only sender,
 * target, calldata, value, a gas hint and a readable fee summary. The constructor throws on the
 * first inconsistency. Afterwards exactWords, address and number read fixed 32-byte calldata words
 * for DappAction.decode, which calls exactWords before the readers so their substrings stay in
 * range.
 */
package fyi.gh0st.wallet;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DappEnvelope {
/**
 * Keys allowed in a request; any other key, nonce included, makes the constructor throw.
 */
public static final HashSet<String> FIELDS=new HashSet<>(Arrays.asList("from","to","value","data","input","chainId","gas","gasLimit","gasPrice","maxFeePerGas","maxPriorityFeePerGas","type","accessList"));
public final String from,target,data,feeSettings;public final BigInteger value,routerGasHint;
/**
 * The sender must equal expected and be nonzero. chainId may be the same hex string as
 * DappBrowserPolicy.CHAIN, the decimal id text or an integral number. data defaults to input and
 * must match it ignoring case. gas and gasLimit must agree, gasPrice excludes the EIP-1559 fields,
 * type 2 excludes gasPrice and lower types exclude the 1559 pair, and the tip may not exceed the
 * cap. Data may reach 32770 characters for recognized router calls and 458 otherwise, which is a
 * 4-byte selector plus seven words.
 */
public DappEnvelope(String expected,JSONObject t)throws JSONException{Payment.check(t!=null,"Expected a transaction.");String f=Payment.address(text(t,"from",""));target=Payment.address(text(t,"to",""));from=f;Payment.check(from.equals(expected)&&!"0x0000000000000000000000000000000000000000".equals(from),"The requested sender differs from the connected account.");Payment.check(!"0x0000000000000000000000000000000000000000".equals(target),"Zero address is not a destination.");if(t.has("chainId")){Object cid=t.get("chainId");Payment.check(DappBrowserPolicy.CHAIN.equals(cid)||String.valueOf(Payload.id()).equals(cid)||(cid instanceof Integer||cid instanceof Long)&&((Number)cid).longValue()==Payload.id(),Payload.label("Switch the dapp to Robinhood Chain."));}String input=text(t,"input","0x");data=text(t,"data",input);Payment.check(!t.has("input")||data.equalsIgnoreCase(input),"Conflicting transaction data.");for(Iterator<String> it=t.keys();it.hasNext();){String k=it.next();if(FIELDS.contains(k))continue;String safe=k.matches("[a-zA-Z0-9_]{1,48}")?k:"unrecognized field";if("nonce".equals(k))throw new IllegalArgumentException("The site pinned a transaction nonce. GH0ST pays fees from a separate account and cannot preserve that nonce.");throw new IllegalArgumentException("GH0ST cannot sign requests with this setting: "+safe+".");}BigInteger gas=DappBrowserPolicy.quantity("gas",t),gasLimit=DappBrowserPolicy.quantity("gasLimit",t);Payment.check(gas==null||gasLimit==null||gas.equals(gasLimit),"The site supplied conflicting gas limits.");routerGasHint=gas==null?gasLimit:gas;BigInteger p=DappBrowserPolicy.quantity("gasPrice",t),f1=DappBrowserPolicy.quantity("maxFeePerGas",t),tip=DappBrowserPolicy.quantity("maxPriorityFeePerGas",t),ty=DappBrowserPolicy.quantity("type",t);Payment.check(ty==null||ty.compareTo(BigInteger.valueOf(2))<=0,"Unsupported transaction type.");if(t.has("accessList"))Payment.check(t.optJSONArray("accessList")!=null&&t.getJSONArray("accessList").length()==0,"A nonempty access list cannot be applied to this account.");Payment.check(p==null||f1==null&&tip==null,"The site supplied conflicting fee formats.");Payment.check(ty==null||(ty.intValue()==2?p==null:f1==null&&tip==null),"The transaction type and fee fields disagree.");Payment.check(f1==null||tip==null||tip.compareTo(f1)<=0,"The requested tip exceeds the fee cap.");StringBuilder fb=new StringBuilder();detail(fb,"Gas limit",routerGasHint," units");detail(fb,"Gas price",p," wei per gas");detail(fb,"Maximum fee",f1," wei per gas");detail(fb,"Maximum tip",tip," wei per gas");feeSettings=fb.toString();Payment.check(data.length()<=(WebsiteRoute.router(target)&&WebsiteRoute.selector(data)?32770:458)&&(data.length()&1)==0&&data.matches("0x[0-9a-fA-F]*"),"Unsupported or malformed transaction data.");String v=text(t,"value","0x0");Payment.check(v.matches("0x[0-9a-fA-F]{1,64}"),"Invalid transaction value.");value=new BigInteger(v.substring(2),16);}
/**
 * Appends one line per present value, separated by newlines, so feeSettings is empty when the site
 * set no gas fields.
 */
public static void detail(StringBuilder b,String label,BigInteger v,String unit){if(v==null)return;if(b.length()>0)b.append("\n");b.append(label).append("  ").append(v).append(unit);}
/**
 * A missing key yields def; a present non-string value throws rather than being converted.
 */
public static String text(JSONObject t,String key,String def)throws JSONException{if(!t.has(key))return def;Object v=t.get(key);Payment.check(v instanceof String,"Expected text for "+key+".");return(String)v;}
/**
 * Requires zero native value and exactly n words after the selector; for example, two words means
 * 138 characters.
 */
public final void exactWords(int n){Payment.check(value.signum()==0&&data.length()==10+64*n,"Unexpected native value or calldata length.");}
/**
 * Reads word i, characters 10+64i to 74+64i. Its top 12 bytes must be zero, and the last 40 hex
 * digits are returned lowercase.
 */
public final String address(int i){String w=data.substring(10+64*i,74+64*i);Payment.check(w.startsWith("000000000000000000000000"),"Noncanonical address in calldata.");return"0x"+w.substring(24).toLowerCase(Locale.ROOT);}
/**
 * Parses word i as unsigned, so a word of all f digits gives 2^256 − 1 rather than a negative
 * number.
 */
public final BigInteger number(int i){return new BigInteger(data.substring(10+64*i,74+64*i),16);}
}
