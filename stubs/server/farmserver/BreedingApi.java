/*
 * Part of the server stand-in (see FarmServer): breeding: heat, AI, pregnancy diagnosis, calving, abortion, dry-off and the farm's bulls.
 */
package farmserver;

class BreedingApi {
    static void register(FarmServer s) {
    }
}
