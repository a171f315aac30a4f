/*
 * create builds the client, connects, and sends connect with the configured player id. It then
 * wires the client, the payment stub and the scene into Director, and shows the scene on a
 * fixed-size stage. render clears the screen and draws it every frame.
 */
package org.callavia;

import atg.taglib.json.util.JSONObject;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.evdevel.gdx.core.Director;
import com.evdevel.server.utils.Tools;

import org.callavia.scenes.BaseScenes;
import org.callavia.scenes.ChongZhiScene;
import org.callavia.stubs.PayStub;

/**
 * 桌面启动：连上内嵌服务器，以玩家身份登录，显示充值界面
 */
public class Main extends ApplicationAdapter {
	private GameClient client;
	private Stage stage;

	@Override
	public void create() {
		client = new GameClient();
		client.connect(null);
		try {
			// A missing or non-numeric player id is only printed, and startup goes on without the
			// connect message.
			client.post("connect", new JSONObject().put("id", Integer.parseInt(Tools.properties.getProperty("player"))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Director director = Director.getIntance();
		director.client = client;
		director.bridgeListener = new PayStub();
		ChongZhiScene scene = new ChongZhiScene();
		// The scene is created before it is stored in Director, so handler lookups can find it
		// only after that.
		scene.create();
		director.scene = scene;
		stage = new Stage(new FitViewport(BaseScenes.WIDTH, BaseScenes.HEIGHT));
		stage.addActor(scene);
		Gdx.input.setInputProcessor(stage);
	}

	@Override
	public void resize(int width, int height) {
		// true recentres the camera, keeping the 1000x480 world letterboxed in the window.
		stage.getViewport().update(width, height, true);
	}

	@Override
	public void render() {
		ScreenUtils.clear(0.2f, 0.15f, 0.1f, 1);
		stage.act();
		stage.draw();
	}

	@Override
	public void dispose() {
		client.close();
		stage.dispose();
	}

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("充值");
		config.setWindowedMode((int) BaseScenes.WIDTH, (int) BaseScenes.HEIGHT);
		new Lwjgl3Application(new Main(), config);
	}
}
