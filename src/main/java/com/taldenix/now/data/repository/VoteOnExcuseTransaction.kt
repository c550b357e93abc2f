/*
 * Records one voter's decision on a member's excuse inside a Firestore transaction, then settles
 * the excuse once the votes decide it. Both documents are read, the normalized vote map is written
 * back, and the tallies either accept the excuse (clearing the user's global ban and squad miss)
 * or reject it with a 12-hour local ban.
 */
package com.taldenix.now.data.repository

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Transaction
import java.util.Date

class VoteOnExcuseTransaction(
    private val memberRef: DocumentReference,
    private val userRef: DocumentReference,
    private val voterId: String,
    private val accept: Boolean,
    private val requiredApprovals: Int,
    private val squadId: String,
    private val eligibleVoters: Int
) : Transaction.Function<Void?> {
    override fun apply(transaction: Transaction): Void? {
        // Firestore transactions require all reads before any write, so both gets precede the
        // first update.
        val memberSnap = transaction.get(memberRef)
        val userSnap = transaction.get(userRef)

        // Keep only string keys; values may be stored as booleans or strings
        val rawVotes = memberSnap.get("excuseVotes") as? Map<*, *> ?: emptyMap<Any, Any>()
        // A string value counts as yes only if it is "true", ignoring case. For example,
        // {"a":"TRUE","b":1} becomes {a=true, b=false}.
        val votesMap = rawVotes.entries.filter { it.key is String }.associate { (k, v) ->
            (k as String) to when (v) {
                is Boolean -> v
                is String -> v.toBoolean()
                else -> false
            }
        }.toMutableMap()
        
        // Register the vote in the local map
        votesMap[voterId] = accept
        
        // The first of these flags that is present wins. If it is true, the excuse is accepted
        // whatever the votes are.
        val isBypassBan = userSnap.getBoolean("bypass_ban") ?: userSnap.getBoolean("bypassBan") ?: 
                         userSnap.getBoolean("is_bypass_ban") ?: userSnap.getBoolean("isBypassBan") ?:
                         userSnap.getBoolean("bypass_bans") ?: userSnap.getBoolean("bypassBans") ?: false

        // Persist the updated votes
        transaction.update(memberRef, "excuseVotes", votesMap)

        // Each voter has one map entry, so a repeated vote replaces the earlier one rather than
        // adding to it.
        val yesVotes = votesMap.values.count { it }
        val noVotes = votesMap.size - yesVotes

        // Check for Resolution or Rejection
        if (isBypassBan || yesVotes >= requiredApprovals) {
            transaction.update(memberRef, "banStatus", if (isBypassBan) "ACTIVE" else "EXCUSE_ACCEPTED")
            
            // Lift the global ban as well
            transaction.update(userRef, "globalBanEndTime", null)
            
            // Remove the squad id from the 'missedSquads' array
            transaction.update(userRef, "missedSquads", FieldValue.arrayRemove(squadId))
        } else if (noVotes >= requiredApprovals || (votesMap.size >= eligibleVoters && yesVotes < requiredApprovals)) {
            // With 3 approvals required and 4 eligible voters, a 2 yes and 2 no split is rejected
            // because everyone has voted.
            transaction.update(memberRef, "banStatus", "EXCUSE_REJECTED")
            
            // Set penalty ban for 12 hours
            val banEndTime = Timestamp(Date(System.currentTimeMillis() + 12 * 60 * 60 * 1000))
            // The ban ends 43,200,000 ms after the device clock's current time.
            transaction.update(memberRef, "localBanEndTime", banEndTime)
        }

        // The outcome is conveyed only through the transaction's writes.
        return null
    }
}
