// Stand-in for the OUYA SDK: the signed-in gamer's account (a sign-in service, not rebuilt).
package tv.ouya.console.api;

public class GamerInfo {
    private final String uuid;
    private final String username;

    public GamerInfo(String uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }
}
