package app.taxi;

/**
 * One country of assets/flags.json for the phone fields (FormMainActivate, ActivationFragment,
 * TransferMoney, MenuAdapter): icon is a drawable name, mask uses '#' for a digit.
 */
public class CountryInfo {
    public String icon = "";
    public String name = "";
    public String prefix = "";
    public String mask = "";
    public String hint = "";
    public int isDefault = 0;
}
