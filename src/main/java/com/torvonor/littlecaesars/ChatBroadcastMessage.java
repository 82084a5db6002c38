/*
 * Builds a broadcast chat message whose status string fills the user id slot of ChatMessage and is
 * sent as both type and broadcast_type. sendToServer posts the body, session and business id to
 * messages/business_broadcast on a new background thread.
 */
package com.torvonor.littlecaesars;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatBroadcastMessage extends ChatMessage
{
	private String mStatus;
	public ChatBroadcastMessage(String body, long ts, String brid, String status)
	{
		super(body, 0, true, true, true, true, ts, brid, status, 0);
		mStatus = status;

	}

	@Override
	public ContentValues getDBEntry()
	{
		return super.getDBEntry();
	}

	@Override
	public void sendToServer(final ChatDBSource dbSource)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Map<String, String> param = new HashMap<String, String>();
				param.put("Session", TorvoNorApplicationClass.mSession);
				param.put("body", getBody());
				param.put("business_id", getBrid());
				param.put("type", mStatus);
				param.put("broadcast_type", mStatus);
				JSONObject obj = JSONHelper.callFunction("messages/business_broadcast", param, true);
				if (obj.opt("ERR").equals("0"))
				{

				}
			}
		}.start();
	}
}
