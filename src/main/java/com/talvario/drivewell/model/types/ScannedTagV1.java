/*
 * Deprecated scan result record carrying a tag's MAC, activation flag, link state, nickname and
 * registration text.
 */
package com.talvario.drivewell.model.types;

@Deprecated
public class ScannedTagV1 {

    public final String mac;
    public final boolean isActivated;
    /**
     * Boxed and non-final, unlike the other fields, so it can be null and can be set after
     * construction.
     */
    public Boolean isLinked;
    public final String nickname;
    public final String registration;

    public ScannedTagV1(String mac, boolean isActivated, Boolean isLinked, String nickname, String registration) {
        this.mac = mac;
        this.isActivated = isActivated;
        this.isLinked = isLinked;
        this.nickname = nickname;
        this.registration = registration;
    }

    @Override
    public String toString() {
        return "ScannedTag{" +
                "mac='" + mac + '\'' +
                ", isActivated=" + isActivated +
                ", isLinked=" + isLinked +
                ", nickname='" + nickname + '\'' +
                ", registration='" + registration + '\'' +
                '}';
    }
}
