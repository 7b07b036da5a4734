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
public DappEnvelope(String expected,JSONObject transaction)throws JSONException{Payment.check(transaction!=null,"Expected a transaction.");from=Payment.address(text(transaction,"from",""));target=Payment.address(text(transaction,"to",""));Payment.check(from.equals(expected)&&!"0x0000000000000000000000000000000000000000".equals(from),"The requested sender differs from the connected account.");Payment.check(!"0x0000000000000000000000000000000000000000".equals(target),"Zero address is not a destination.");if(transaction.has("chainId")){Object chainId=transaction.get("chainId");Payment.check(DappBrowserPolicy.CHAIN.equals(chainId)||String.valueOf(Payload.id()).equals(chainId)||(chainId instanceof Integer||chainId instanceof Long)&&((Number)chainId).longValue()==Payload.id(),Payload.label("Switch the dapp to Robinhood Chain."));}String input=text(transaction,"input","0x");data=text(transaction,"data",input);Payment.check(!transaction.has("input")||data.equalsIgnoreCase(input),"Conflicting transaction data.");for(Iterator<String> it=transaction.keys();it.hasNext();){String key=it.next();if(FIELDS.contains(key))continue;String safe=key.matches("[a-zA-Z0-9_]{1,48}")?key:"unrecognized field";if("nonce".equals(key))throw new IllegalArgumentException("The site pinned a transaction nonce. GH0ST pays fees from a separate account and cannot preserve that nonce.");throw new IllegalArgumentException("GH0ST cannot sign requests with this setting: "+safe+".");}BigInteger gas=DappBrowserPolicy.quantity("gas",transaction),gasLimit=DappBrowserPolicy.quantity("gasLimit",transaction);Payment.check(gas==null||gasLimit==null||gas.equals(gasLimit),"The site supplied conflicting gas limits.");routerGasHint=gas==null?gasLimit:gas;BigInteger gasPrice=DappBrowserPolicy.quantity("gasPrice",transaction),maxFee=DappBrowserPolicy.quantity("maxFeePerGas",transaction),tip=DappBrowserPolicy.quantity("maxPriorityFeePerGas",transaction),type=DappBrowserPolicy.quantity("type",transaction);Payment.check(type==null||type.compareTo(BigInteger.valueOf(2))<=0,"Unsupported transaction type.");if(transaction.has("accessList"))Payment.check(transaction.optJSONArray("accessList")!=null&&transaction.getJSONArray("accessList").length()==0,"A nonempty access list cannot be applied to this account.");Payment.check(gasPrice==null||maxFee==null&&tip==null,"The site supplied conflicting fee formats.");Payment.check(type==null||(type.intValue()==2?gasPrice==null:maxFee==null&&tip==null),"The transaction type and fee fields disagree.");Payment.check(maxFee==null||tip==null||tip.compareTo(maxFee)<=0,"The requested tip exceeds the fee cap.");StringBuilder fees=new StringBuilder();detail(fees,"Gas limit",routerGasHint," units");detail(fees,"Gas price",gasPrice," wei per gas");detail(fees,"Maximum fee",maxFee," wei per gas");detail(fees,"Maximum tip",tip," wei per gas");feeSettings=fees.toString();Payment.check(data.length()<=(WebsiteRoute.router(target)&&WebsiteRoute.selector(data)?32770:458)&&(data.length()&1)==0&&data.matches("0x[0-9a-fA-F]*"),"Unsupported or malformed transaction data.");String valueText=text(transaction,"value","0x0");Payment.check(valueText.matches("0x[0-9a-fA-F]{1,64}"),"Invalid transaction value.");value=new BigInteger(valueText.substring(2),16);}
/**
 * Appends one line per present value, separated by newlines, so feeSettings is empty when the site
 * set no gas fields.
 */
public static void detail(StringBuilder lines,String label,BigInteger amount,String unit){if(amount==null)return;if(lines.length()>0)lines.append("\n");lines.append(label).append("  ").append(amount).append(unit);}
/**
 * A missing key yields def; a present non-string value throws rather than being converted.
 */
public static String text(JSONObject object,String key,String def)throws JSONException{if(!object.has(key))return def;Object value=object.get(key);Payment.check(value instanceof String,"Expected text for "+key+".");return(String)value;}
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
