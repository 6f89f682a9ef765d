/*
 * Holds one friendship entry of a pet: the friend's UUID, a relationship label and the time it was
 * accepted. Only the relationship can change after construction, and PetDataStorage saves these
 * under friends.<uuid>.
 */
package com.torrovo.ai.plugin.pet.data;

import java.util.UUID;

public class PetFriendData {
    private UUID friendUUID;
    private String relationship;
    /**
     * When loaded from a file without this value, PetDataStorage sets it to 0.
     */
    private long acceptedTimestamp;

    public PetFriendData(UUID friendUUID, String relationship, long acceptedTimestamp) {
        this.friendUUID = friendUUID;
        this.relationship = relationship;
        this.acceptedTimestamp = acceptedTimestamp;
    }

    public UUID getFriendUUID() { return friendUUID; }
    public String getRelationship() { return relationship; }
    public void setRelationship(String relationship) { this.relationship = relationship; }
    public long getAcceptedTimestamp() { return acceptedTimestamp; }
}
