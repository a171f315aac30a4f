/*
 * Passes BaseClient the JDBC driver and URL from Tools.properties along with the service classes.
 * It also supplies handler methods, found by name, on whichever scene Director currently holds.
 */
package org.callavia;

import com.evdevel.anotation.Request;
import com.evdevel.gdx.core.Director;
import com.evdevel.mina.client.BaseClient;
import com.evdevel.refect.MethodInstance;
import com.evdevel.server.services.BagService;
import com.evdevel.server.services.BaseService;
import com.evdevel.server.services.ChatService;
import com.evdevel.server.services.DaTangService;
import com.evdevel.server.services.EquipService;
import com.evdevel.server.services.EscortService;
import com.evdevel.server.services.FriendMailService;
import com.evdevel.server.services.GongChangService;
import com.evdevel.server.services.MissionService;
import com.evdevel.server.services.OnlineService;
import com.evdevel.server.services.RankService;
import com.evdevel.server.services.SkillService;
import com.evdevel.server.services.TongjilingService;
import com.evdevel.server.services.UserService;
import com.evdevel.server.utils.Tools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 游戏的客户端：内嵌服务器（数据库设置取自app.properties），服务器推送的消息交给正在显示的场景
 */
public class GameClient extends BaseClient {
	/**
	 * BaseService itself is listed too, and the set has no fixed order.
	 */
	public static final Set<Class<?>> SERVICES = new HashSet<Class<?>>(Arrays.asList(BaseService.class,
			BagService.class, ChatService.class, DaTangService.class, EquipService.class, EscortService.class,
			FriendMailService.class, GongChangService.class, MissionService.class, OnlineService.class,
			RankService.class, SkillService.class, TongjilingService.class, UserService.class));

	public GameClient() {
		super(Tools.properties.getProperty("db.driver"), Tools.properties.getProperty("db.url"), SERVICES);
	}

	@Override
	public List<MethodInstance> findMethodInstance(String methodName) {
		List<MethodInstance> list = new ArrayList<MethodInstance>();
		// The scene is read on every call, so lookups follow scene switches; with no scene the
		// list is empty.
		Object scene = Director.getIntance().scene;
		if (scene != null) {
			// getMethods covers public methods only, inherited ones included; every match is
			// returned, so one name can yield several handlers.
			for (Method method : scene.getClass().getMethods()) {
				Request request = method.getAnnotation(Request.class);
				if (request != null && request.value().equals(methodName)) {
					list.add(new MethodInstance(scene, method));
				}
			}
		}
		return list;
	}
}
