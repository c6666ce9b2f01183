/*
 * Part of the server stand-in (see FarmServer): the herd: animal lists, add, edit, remove and each animal's history.
 */
package farmserver;

class HerdApi {
    static void register(FarmServer s) {
    }
}
