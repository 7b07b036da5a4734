/*
 * Runs one click choice on a portfolio screen: 0 reloads it, 1 or 2 reopen it for its owner, and
 * any other value opens it with an empty owner.
 */
package fyi.gh0st.wallet;

public final class PortfolioClick implements WalletActivity.Click{
    private final PortfolioScreen host;
    private final int choice;

    public PortfolioClick(PortfolioScreen host,int choice){
        this.choice=choice;
        this.host=host;
    }

    public final void run(){
        if(choice==0)host.load();
        else if(choice==2)PortfolioScreen.open(host.activity,host.owner);
        else if(choice==1)PortfolioScreen.open(host.activity,host.owner);
        else PortfolioScreen.open(host.activity,"");
    }
}
