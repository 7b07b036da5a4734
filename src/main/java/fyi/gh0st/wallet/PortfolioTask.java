/*
 * Loads one page of a portfolio section and applies it to the screen: compute calls fetch, and run
 * stores the returned page. fetch reads chain state through batched contract calls, either for the
 * DEFI section or for entries listed by the address index, and turns each held item into a row.
 * Keys already in the screen's prior set are skipped, and run adds each page's examined keys to
 * that set, so later pages skip what earlier applied pages showed. Failures for single items are
 * counted in unavailable instead of failing the page.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortfolioTask implements WalletActivity.Work,WalletActivity.Done{
    private final PortfolioScreen host;
    private final int pageNumber;

    public PortfolioTask(PortfolioScreen host2,int page){
        host=host2;
        pageNumber=page;
    }

    /**
     * Works on the screen's shared state: the feed is created on first use and then reused, and
     * known is a copy of prior taken at the start, so keys added to prior while this runs are not
     * seen.
     */
    private PortfolioData.Page fetch(PortfolioScreen screen,int page) throws IOException,JSONException{
        if(screen.feed==null)screen.feed=new PortfolioData(screen.owner);
        PortfolioData data=screen.feed;
        PortfolioData.Section section=screen.section;
        HashSet known=new HashSet(screen.prior);
        { if(page<1||page*20L>10000)throw new IllegalArgumentException("The explorer’s pagination limit was reached.");
            PortfolioData.Page result=new PortfolioData.Page();
            ArrayList rows=result.rows;
            PortfolioRpc chain=data.chain;
            if(section==PortfolioData.Section.DEFI){
                ArrayList thoughts=new ArrayList();
                String owner=chain.owner;
                String argument=ChainCodec.addrWord(owner);
                thoughts.add(PortfolioData.query("0x73991a25c818bf1f1128deaab1492d45638de0d3","0x70a08231",argument)); // Uniswap V3 position count
                thoughts.add(PortfolioData.query("0xbeeff033f34c046626b8d0a041844c5d1a5409dd","0x70a08231",argument)); // Morpho vault shares
                ArrayList answers=chain.calls(thoughts);
                // The vault row is added only on page 1, so later pages of positions do not repeat
                // it; any failure there, including a wrong asset or decimals above 77, counts one
                // unavailable item instead of failing the page.
                if(page==1){
                    try{
                        BigInteger shares=PortfolioData.word((String)answers.get(1));
                        if(shares.signum()>0){
                            ArrayList calls=new ArrayList();
                            calls.add(PortfolioData.query("0xbeeff033f34c046626b8d0a041844c5d1a5409dd","0x38d52e0f","")); // asset
                            calls.add(PortfolioData.query("0xbeeff033f34c046626b8d0a041844c5d1a5409dd","0x313ce567","")); // vault decimals
                            calls.add(PortfolioData.query("0x5fc5360d0400a0fd4f2af552add042d716f1d168","0x313ce567","")); // asset decimals
                            // Converts the owner's whole share balance, and the answer at index 3
                            // is shown as the asset-equivalent amount.
                            calls.add(PortfolioData.query("0xbeeff033f34c046626b8d0a041844c5d1a5409dd","0x07a2d13a",ChainCodec.uintWord(shares)));
                            ArrayList vaultAnswers=chain.calls(calls);
                            // The asset answer must match the token whose decimals are read at
                            // index 2; otherwise the amount would be scaled by another token's
                            // decimals.
                            if(!PortfolioData.abiAddress((String)vaultAnswers.get(0)).equals("0x5fc5360d0400a0fd4f2af552add042d716f1d168"))throw new IllegalArgumentException("Unexpected vault asset.");
                            int vaultDecimals=PortfolioData.boundedInt(PortfolioData.word((String)vaultAnswers.get(1)));
                            int assetDecimals=PortfolioData.boundedInt(PortfolioData.word((String)vaultAnswers.get(2)));
                            if(vaultDecimals>77||assetDecimals>77)throw new IllegalArgumentException("Invalid vault decimals.");
                            BigInteger assets=PortfolioData.word((String)vaultAnswers.get(3));
                            rows.add(new PortfolioData.Row("0xbeeff033f34c046626b8d0a041844c5d1a5409dd","Morpho USDG vault",PortfolioData.amount(assetDecimals,assets)+" USDG equivalent",PortfolioData.amount(vaultDecimals,shares)+" shares\n0xbeeff033f34c046626b8d0a041844c5d1a5409dd"));
                        }
                    }
                    catch(Exception ignored){result.unavailable++;}
                }
                // A null count, meaning an unreadable answer, skips the position listing entirely.
                BigInteger positions=null;
                try{positions=PortfolioData.word((String)answers.get(0));}
                catch(Exception ignored){result.unavailable++;}
                if(positions!=null){
                    // Positions are listed eight per page: for page 2 with 11 positions, start is
                    // 8, indexes 8, 9 and 10 are queried and more is false; page 1 queries 0
                    // through 7 and sets more because 8 is below 11.
                    BigInteger start=BigInteger.valueOf((page-1)*8L);
                    ArrayList indexes=new ArrayList();
                    for(int index=0;index<8;index++){
                        BigInteger item=start.add(BigInteger.valueOf(index));
                        if(item.compareTo(positions)>=0)break;
                        indexes.add(PortfolioData.query("0x73991a25c818bf1f1128deaab1492d45638de0d3","0x2f745c59",argument+ChainCodec.uintWord(item)));
                    }
                    result.more=start.add(BigInteger.valueOf(indexes.size())).compareTo(positions)<0;
                    ArrayList tokenIds=chain.calls(indexes);
                    ArrayList ids=new ArrayList();
                    ArrayList details=new ArrayList();
                    // ids and details grow together, with two detail queries per id, so facts at
                    // 2i and 2i+1 always belong to ids[i]; an unreadable id adds to neither list.
                    for(String slot:(ArrayList<String>)tokenIds){
                        try{
                            String token=ChainCodec.uintWord(PortfolioData.word(slot));
                            ids.add(token);
                            details.add(PortfolioData.query("0x73991a25c818bf1f1128deaab1492d45638de0d3","0x99fbab88",token));
                            details.add(PortfolioData.query("0x73991a25c818bf1f1128deaab1492d45638de0d3","0x6352211e",token));
                        }
                        catch(Exception one){result.unavailable++;}
                    }
                    ArrayList facts=chain.calls(details);
                    for(int index=0;index<ids.size();index++){
                        try{
                            String position=(String)facts.get(index*2);
                            // The second answer must decode to the owner's address, and the first
                            // must be exactly 768 hex digits (24 words of 32 bytes) before slots
                            // 2, 3, 4 and 7 are read.
                            if(!chain.owner.equals(PortfolioData.abiAddress((String)facts.get(index*2+1)))||position==null||!position.matches("0x[0-9a-fA-F]{768}"))throw new IllegalArgumentException("Position data unavailable.");
                            String token0=PortfolioData.abiAddress(PortfolioData.slot(2,position));
                            String token1=PortfolioData.abiAddress(PortfolioData.slot(3,position));
                            String tokenId=(String)ids.get(index);
                            // The id is kept as a hex word and shown in decimal; the row key joins
                            // the contract address and this decimal id.
                            String id=new BigInteger(tokenId,16).toString();
                            // The fee is shown with scale 4: a fee word of 3000 becomes 0.3000,
                            // which is stripped to 0.3% pool fee.
                            BigInteger fee=PortfolioData.word(PortfolioData.slot(4,position));
                            BigInteger liquidity=PortfolioData.word(PortfolioData.slot(7,position));
                            rows.add(new PortfolioData.Row("0x73991a25c818bf1f1128deaab1492d45638de0d3:"+id,"Uniswap V3 \u00b7 #"+id,new BigDecimal(fee,4).stripTrailingZeros().toPlainString()+"% pool fee","Token 0 "+token0+"\nToken 1 "+token1+"\nLiquidity units "+liquidity));
                        }
                        catch(Exception one){result.unavailable++;}
                    }
                }
            }
            else{
                JSONArray blocks;
                // Only page 1 of TOKENS survives an index failure, by falling back to the native
                // balance and the built-in tokens with a warning; every other case rethrows.
                try{blocks=PortfolioIndex.page(section.listing,chain.owner,chain.block,page,20);}
                catch(Exception offline){if(section!=PortfolioData.Section.TOKENS||page!=1)throw offline;blocks=new JSONArray();result.warning="The address index is unavailable. Only the built-in tokens could be checked.";}
                // A full page of 20 is taken to mean more may follow, so a total that is an exact
                // multiple of 20 yields one extra empty page.
                result.more=blocks.length()==20;
                if(section.ordinal()>=4){ // transfers and visible transactions
                    for(int index=0;index<blocks.length();index++){
                    try{
                        PortfolioData.Row row=PortfolioData.transfer(chain.owner,chain.block,section,blocks.getJSONObject(index));
                        // A transfer row is added only if no earlier page showed its key and this
                        // page has not already added it, since examined.add returns false on a
                        // repeat.
                        if(!known.contains(row.key)&&result.examined.add(row.key))rows.add(row);
                    }
                    catch(Exception one){result.unavailable++;}
                }
                }
                else{
                // Keyed by asset key in insertion order, so duplicates from the index collapse to
                // one entry and the built-in tokens keep their place ahead of index results.
                LinkedHashMap assets=new LinkedHashMap();
                String argument=ChainCodec.addrWord(chain.owner);
                if(section==PortfolioData.Section.TOKENS&&page==1){
                    String root=(String)chain.rpc.request("eth_getBalance",new JSONArray().put(chain.owner).put(chain.tag));
                    // The balance must be 1 to 64 hex digits after 0x; anything else fails the
                    // whole page, unlike errors for single assets.
                    if(!root.matches("0x[0-9a-fA-F]{1,64}"))throw new IOException("Invalid native balance.");
                    rows.add(new PortfolioData.Row("native","Ether",PortfolioData.amount(18,new BigInteger(root.substring(2),16))+" ETH","Robinhood native balance"));
                    for(String token:new String[]{"0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559","0x0bd7d308f8e1639fab988df18a8011f41eacad73","0x5fc5360d0400a0fd4f2af552add042d716f1d168"}){
                        PortfolioData.Asset builtIn=new PortfolioData.Asset(token,"","");
                        assets.put(builtIn.key(),builtIn);
                    }
                }
                for(int index=0;index<blocks.length();index++){
                    try{
                        PortfolioData.Asset found=data.candidate(blocks.getJSONObject(index),section);
                        if(!known.contains(found.key()))assets.put(found.key(),found);
                    }
                    catch(Exception one){result.unavailable++;}
                }
                // Each TOKENS asset gets three queries, whose answers are read as balance,
                // decimals and symbol; each NFTS asset gets one, whose answer is compared with the
                // owner's address; every other asset gets one owner-and-id query, read as a held
                // amount.
                ArrayList calls=new ArrayList();
                for(Object v:assets.values()){
                    PortfolioData.Asset asset=(PortfolioData.Asset)v;
                    if(section==PortfolioData.Section.TOKENS){
                        calls.add(PortfolioData.query(asset.token,"0x70a08231",argument));
                        calls.add(PortfolioData.query(asset.token,"0x313ce567",""));
                        calls.add(PortfolioData.query(asset.token,"0x95d89b41",""));
                    }
                    else if(section==PortfolioData.Section.NFTS)calls.add(PortfolioData.query(asset.token,"0x6352211e",ChainCodec.uintWord(new BigInteger(asset.id))));
                    else calls.add(PortfolioData.query(asset.token,"0x00fdd58e",argument+ChainCodec.uintWord(new BigInteger(asset.id))));
                }
                ArrayList answers=chain.calls(calls);
                int cursor=0;
                for(Object v:assets.values()){
                    PortfolioData.Asset asset=(PortfolioData.Asset)v;
                    // consumed must equal the number of queries added above for this asset's
                    // section.
                    int consumed=section==PortfolioData.Section.TOKENS?3:1;
                    try{
                        if(section!=PortfolioData.Section.TOKENS){
                            // An NFT counts as 1 only if its answer decodes to the owner's
                            // address; otherwise it counts as 0 and no row is added.
                            BigInteger amount=section==PortfolioData.Section.NFTS?(chain.owner.equals(PortfolioData.abiAddress((String)answers.get(cursor)))?BigInteger.ONE:BigInteger.ZERO):PortfolioData.word((String)answers.get(cursor));
                            if(amount.signum()>0){
                                // Metadata is shown only when it starts with a letter or digit and
                                // has at most 31 characters from the allowed set; otherwise the
                                // row is labeled NFT.
                                String name=asset.metadata==null||!asset.metadata.matches("[A-Za-z0-9][A-Za-z0-9 ._+/$-]{0,30}")?"":asset.metadata;
                                rows.add(new PortfolioData.Row(asset.key(),name.isEmpty()?"NFT":name,"#"+asset.id+(section==PortfolioData.Section.NFTS?"":" \u00b7 "+amount+" held"),asset.token));
                            }
                        }
                        else{
                            BigInteger amount=PortfolioData.word((String)answers.get(cursor));
                            if(amount.signum()>0){
                                String symbol="";
                                // An unreadable symbol leaves symbol empty before sym builds the
                                // label.
                                try{symbol=ChainCodec.symbol((String)answers.get(cursor+2));}
                                catch(Exception ignored){}
                                String label=PortfolioData.sym(asset.token,symbol);
                                // If decimals cannot be read or exceed 77, the raw amount stays in
                                // base units, for example 1500 base units.
                                String value=amount+" base units";
                                try{
                                    int decimals=PortfolioData.boundedInt(PortfolioData.word((String)answers.get(cursor+1)));
                                    if(decimals<=77)value=PortfolioData.amount(decimals,amount)+" "+label;
                                }
                                catch(Exception ignored){}
                                rows.add(new PortfolioData.Row(asset.key(),label,value,asset.token));
                            }
                        }
                        // This is reached for zero balances too, so an asset checked once is
                        // skipped on later pages after run merges examined into prior.
                        result.examined.add(asset.key());
                    }
                    catch(Exception one){result.unavailable++;}
                    // The cursor advances even after an exception, which keeps every later asset
                    // aligned with its own answers.
                    cursor+=consumed;
                }
                }
            }
            // The snapshot block must still be the canonical one at the same height
            JSONArray request=new JSONArray().put(chain.tag).put(false);
            Object block=chain.rpc.request("eth_getBlockByNumber",request);
            // The page is returned only when the block answer is an object whose hash equals the
            // snapshot hash, ignoring case; any other answer throws and discards the whole page.
            if(block instanceof JSONObject&&chain.hash.equalsIgnoreCase(((JSONObject)block).optString("hash")))return result;
            throw new IOException("Robinhood changed this block. Refresh the portfolio.");}
    }

    /**
     * The Page returned here is what run casts back and applies.
     */
    public Object compute() throws IOException,JSONException{return fetch(host,pageNumber);}

    public void run(Object value){
        PortfolioData.Page result=(PortfolioData.Page)value;
        // Merging examined into prior makes later fetches skip these keys.
        host.prior.addAll(result.examined);
        host.pages.put(pageNumber,result);
        // At most eight pages stay cached; when a ninth arrives, the first key in the map's
        // iteration order is dropped before rendering.
        if(host.pages.size()>8)host.pages.remove(host.pages.keySet().iterator().next());
        host.render(pageNumber,result);
    }
}
