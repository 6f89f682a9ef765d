/*
 * Holds one pet-sharing request, identified by a link code, for a named pet and its owner. It
 * records who requested it and who originated it, the relationship asked for, whether acceptance
 * is needed, and when the request expires. All fields except the requester are fixed at
 * construction.
 */
package com.torrovo.ai.plugin.pet.data;

import java.util.UUID;

public class SharedPetLink {
    private String linkCode;
    private String petName;
    private UUID ownerUUID;
    private UUID requesterUUID;
    private long expirationTimestamp;
    private boolean requiresAcceptance;
    private String requestedRelationship;
    private UUID originatorUUID;

    public SharedPetLink(String linkCode, String petName, UUID ownerUUID, UUID requesterUUID, long expirationTimestamp, boolean requiresAcceptance, String requestedRelationship, UUID originatorUUID) {
        this.linkCode = linkCode;
        this.petName = petName;
        this.ownerUUID = ownerUUID;
        this.requesterUUID = requesterUUID;
        this.expirationTimestamp = expirationTimestamp;
        this.requiresAcceptance = requiresAcceptance;
        this.requestedRelationship = requestedRelationship;
        this.originatorUUID = originatorUUID;
    }

    public String getLinkCode() {
        return linkCode;
    }

    public String getPetName() {
        return petName;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public UUID getRequesterUUID() {
        return requesterUUID;
    }

    /**
     * The requester is the only value that can be replaced after the link is created.
     */
    public void setRequesterUUID(UUID requesterUUID) {
        this.requesterUUID = requesterUUID;
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    /**
     * Compares against System.currentTimeMillis, so the expiration timestamp must be in epoch
     * milliseconds. Because the test is strictly greater-than, the link still counts as valid at
     * the exact expiry millisecond.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expirationTimestamp;
    }

    public boolean isRequiresAcceptance() {
        return requiresAcceptance;
    }

    public String getRequestedRelationship() {
        return requestedRelationship;
    }

    public UUID getOriginatorUUID() {
        return originatorUUID;
    }
}
