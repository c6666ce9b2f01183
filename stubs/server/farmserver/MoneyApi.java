/*
 * Part of the server stand-in (see FarmServer): expenses, the expense summary, the wallet, payment orders and the recharge history.
 */
package farmserver;

class MoneyApi {
    static void register(FarmServer s) {
    }
}
