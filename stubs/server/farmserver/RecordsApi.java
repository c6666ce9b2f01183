/*
 * Part of the server stand-in (see FarmServer): daily records: herd and individual milk, feed, deworming and vaccination, treatment and the milk production summary.
 */
package farmserver;

class RecordsApi {
    static void register(FarmServer s) {
    }
}
