/*
 * Builds the top-up shop scene without a display and checks its rows and its buy flow. A
 * HeadlessApplication with a mocked GL20 lets the widgets be created; rows builds a fresh scene
 * and takes the row group held by its ScrollPane. The buy test installs PayStub and the shared
 * client in Director, clicks the first row's button, and checks that hcoin only rises once the
 * kept payBack is called.
 */
package org.callavia.scenes;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.evdevel.gdx.core.Director;
import com.evdevel.gdx.core.interfaces.SingleClickListener;

import org.callavia.GameTest;
import org.callavia.stubs.PayStub;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChongZhiSceneTest extends GameTest {
	@BeforeAll
	static void gdx() {
		new HeadlessApplication(new ApplicationAdapter() {});
		// A Mockito mock turns every GL call made while building widgets into a no-op that returns
		// defaults.
		Gdx.gl = Gdx.gl20 = mock(GL20.class);
	}

	static Group rows() {
		ChongZhiScene scene = new ChongZhiScene();
		scene.create();
		// peek gives the last child, so this relies on the ScrollPane being the last actor that
		// create adds.
		return (Group) ((ScrollPane) scene.getChildren().peek()).getActor();
	}

	@Test
	void listsTheLast11ShopEntries() {
		Group rows = rows();
		assertEquals(11, rows.getChildren().size);
		Group first = (Group) rows.getChild(0), last = (Group) rows.getChild(10);
		// Child 1 is the name label and child 3 the price label, joined with a space.
		assertEquals("1200元宝 价格:12元", ((Label) first.getChild(1)).getText() + " " + ((Label) first.getChild(3)).getText());
		assertEquals("大厨礼包", ((Label) last.getChild(1)).getText().toString());
		for (int i = 0; i < 11; i++) {
			Label name = (Label) ((Group) rows.getChild(i)).getChild(1);
			// A preferred width above the given width means the name is clipped; the message names
			// the row and its width.
			assertTrue(name.getPrefWidth() <= name.getWidth(), name.getText() + " " + name.getPrefWidth());
		}
	}

	@Test
	void buyAsksThePayBridgeAndOnlyAPaidAnswerCredits() throws Exception {
		PayStub pay = new PayStub();
		Director.getIntance().bridgeListener = pay;
		// Both are set before the click, so the scene's buy path reaches PayStub and posts through
		// the client bound to player 1.
		Director.getIntance().client = client;
		// Only the SingleClickListener on child 4, the buy button, is fired, called directly with
		// a null event.
		for (EventListener l : ((Group) rows().getChild(0)).getChild(4).getListeners()) {
			if (l instanceof SingleClickListener) {
				((SingleClickListener) l).clicked(null, 0, 0);
			}
		}
		assertEquals("<PAY_APP_ID>05", pay.consumecode);
		// The pause lets any server write land; 1000 shows nothing was credited before payment.
		Thread.sleep(300);
		assertEquals("1000", q("select hcoin from user where id=1"));
		pay.payBack.payBack();
		Thread.sleep(300);
		// 2200 is the starting 1000 plus the first row's 1200.
		assertEquals("2200", q("select hcoin from user where id=1"));
	}
}
