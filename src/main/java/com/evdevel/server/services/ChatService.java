/*
 * Relays chat messages: chat stamps an incoming message with the server's current HH:mm:ss time,
 * appends it to the inherited chatinfos store and pushes it to every request held in
 * idHRequestMapping, while chatHistory replays everything stored in chatinfos to the one caller.
 */
package com.evdevel.server.services;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONException;
import atg.taglib.json.util.JSONObject;

import com.evdevel.anotation.HReq;
import com.evdevel.anotation.Request;
import com.evdevel.anotation.Service;
import com.evdevel.anotation.SrcParam;
import com.evdevel.mina.handler.HRequset;
import com.evdevel.server.entitys.ChatRoom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 和聊天有关系的业务逻辑
 */
@Service
public class ChatService extends BaseService {

	@Request("chat")
	public void chat(@HReq HRequset requset, @SrcParam JSONObject object) {
		JSONObject obj = new JSONObject();
		try {
			String name = object.getString("user_name");
			obj.put("user_name", name);
			String msg = object.getString("content");
			obj.put("content", msg);
			// The time is formatted once and shared by the broadcast object and the stored record,
			// so both carry the same string.
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			Date date = new Date();
			String timeStr = df.format(date);
			obj.put("time", timeStr);
			ChatRoom chatRoom = new ChatRoom();
			chatRoom.setName(name);
			chatRoom.setTime(timeStr);
			chatRoom.setContent(msg);
			
			chatinfos.add(chatRoom);

			// Every mapped request receives the message, the sender included.
			for (int key : idHRequestMapping.keySet()) {
				HRequset hrequset = idHRequestMapping.get(key);
				System.out.println("dfdsf:" + hrequset.getSession());
				hrequset.response("chat", obj);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Request("chatHistory")
	public void chatHistory(@HReq HRequset requset,@SrcParam int x) {
		try {
			// History items use the key name where the live broadcast uses user_name; the int
			// parameter is not read.
			List<ChatRoom> chatrooms = chatinfos.getAllItems();
			JSONArray array = new JSONArray();
			for (ChatRoom chat:chatrooms) {
				JSONObject in = new JSONObject();
				in.put("content",chat.getContent());
				in.put("name", chat.getName());
				in.put("time", chat.getTime());
				array.put(in);
			}
			requset.response("chatHistory", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
