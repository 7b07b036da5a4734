package fyi.gh0st.wallet;

public final class PortfolioClick implements WalletActivity.Click{
    private final PortfolioScreen host;
    private final int id;

    public PortfolioClick(PortfolioScreen host2,int choice){
        id=choice;
        host=host2;
    }

    /**
     * 0 reloads this page, 1 and 2 restart fresh, and others ask for an address.
     */
    public final void run(){
        if(id==0)host.load();
        else if(id==2)PortfolioScreen.open(host.activity,host.owner);
        else if(id==1)PortfolioScreen.open(host.activity,host.owner);
        else PortfolioScreen.open(host.activity,"");
    }
}
