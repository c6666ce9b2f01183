/*
 * Part of the server stand-in (see FarmServer): farm profiles, users of a farm, farm selection for consultants and client farms.
 */
package farmserver;

class FarmsApi {
    static void register(FarmServer s) {
    }
}
