package com.taldenix.now.data.repository

/** Updates the stored FCM token for the given user. */
internal suspend fun refreshFcmToken(repository: AuthRepository, userId: String, token: String?) {
    // A null token throws NullPointerException here, before updateFcmToken is called.
    repository.updateFcmToken(userId, token!!)
}
