// Stand-in for Play Games: sign-out ends the client's connection; achievements are unlocked
// for the connected player and listed by the achievements screen's intent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public final class Games
{
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	private Games()
	{
	}

	public static void signOut(GoogleApiClient client)
	{
		client.disconnect();
	}

	public static final class Achievements
	{
		public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
		public static final String EXTRA_UNLOCKED_IDS = "unlocked_ids";

		/**
		 * Unlocks live only in memory for each client object, so a new client starts with none;
		 * Play Games keeps them for the player on its servers.
		 */
		private static final Map<GoogleApiClient, ArrayList<String>> s_unlockedIds = new WeakHashMap<GoogleApiClient, ArrayList<String>>();

		private Achievements()
		{
		}

		public static void unlock(GoogleApiClient client, String id)
		{
			unlockedIds(client).add(id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent(ACTION_SHOW_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_UNLOCKED_IDS, new ArrayList<String>(unlockedIds(client)));
		}

		private static ArrayList<String> unlockedIds(GoogleApiClient client)
		{
			if (!client.isConnected())
			{
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
			if (!s_unlockedIds.containsKey(client))
			{
				s_unlockedIds.put(client, new ArrayList<String>());
			}
			return s_unlockedIds.get(client);
		}
	}
}
