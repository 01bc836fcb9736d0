/*
 * Exercises the cache logic singletons on the app database: adverts, article clicks, articles by
 * type, car registrations and channels. Each test saves models through a logic class, reads them
 * back through its finders, then clears or deletes them, checking counts and field round trips.
 * The last test checks that null models, a null context or a zero id give false or null. tearDown
 * calls DatabaseHelper.clear, so no handle carries over between tests.
 */
package com.fenviMex.dvr.db.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.fenviMex.dvr.db.DatabaseHelper;
import com.fenviMex.dvr.model.Advertisement;
import com.fenviMex.dvr.model.Article;
import com.fenviMex.dvr.model.ArticleAttachment;
import com.fenviMex.dvr.model.ArticleClicks;
import com.fenviMex.dvr.model.ChannelInfo;
import com.fenviMex.dvr.model.TrafficQueryInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DatabaseHelper.clear();
    }

    private static Advertisement ad(String title, int type) {
        Advertisement ad = new Advertisement();
        ad.setTitle(title);
        ad.setType(type);
        // Every advert gets sort number 3, so the test can check that this field survives a save
        // and a read.
        ad.setSortNo(3);
        return ad;
    }

    @Test
    public void advertsAreFoundByTypeAndClearedByType() {
        AdvertisementLogic logic = AdvertisementLogic.getInstance();
        // Type 1 is what findCover returns and type 2 what findSlide returns, giving one cover and
        // two slides out of three rows.
        logic.saveAdvertisement(Arrays.asList(ad("cover", 1), ad("slide", 2), ad("other", 2)), context);

        assertEquals(3, logic.findAll(context).size());
        assertEquals("cover", logic.findCover(context).get(0).getTitle());
        assertEquals(3, logic.findCover(context).get(0).getSortNo());
        assertEquals(2, logic.findSlide(context).size());

        // Clearing covers removes only the type 1 row and leaves two; clearing slides then empties
        // the table.
        assertTrue(logic.clearCoverAds(context));
        assertEquals(0, logic.findCover(context).size());
        assertEquals(2, logic.findAll(context).size());
        assertTrue(logic.clearSlideAds(context));
        assertEquals(0, logic.findAll(context).size());
    }

    @Test
    public void articleClicksAreSavedListedAndCleared() {
        ArticleClicksLogic logic = ArticleClicksLogic.getInstance();
        ArticleClicks click = new ArticleClicks();
        click.setArticleId("a1");
        click.setAttachId("f9");
        click.setClickTime("2016-12-30 10:00:00");
        // The same click saved twice gives two rows, so clicks are not keyed by article or
        // attachment.
        assertTrue(logic.saveArticleClicks(click, context));
        assertTrue(logic.saveArticleClicks(click, context));

        List<ArticleClicks> clicks = logic.findAll(context);
        assertEquals(2, clicks.size());
        assertEquals("f9", clicks.get(0).getAttachId());
        assertTrue(logic.clearTable(context));
        assertEquals(0, logic.findAll(context).size());
    }

    @Test
    public void articlesAreCachedPerArticleType() {
        ArticleLocalDataLogic logic = ArticleLocalDataLogic.getInstance();
        Article withPicture = new Article();
        withPicture.setArticleId("1");
        withPicture.setTitle("road");
        withPicture.setIsTop(1);
        ArticleAttachment attachment = new ArticleAttachment();
        attachment.setUrl("pic.jpg");
        withPicture.getAttachments().add(attachment);
        Article plain = new Article();
        plain.setArticleId("2");

        // The third argument is the article type: article 1 is filed under 7 and article 2 under
        // 8.
        assertTrue(logic.saveArticleData(withPicture, context, 7));
        assertTrue(logic.saveArticleData(plain, context, 8));

        // The title, the isTop flag and the attachment URL come back with the article.
        Article read = logic.findArticleLocalDatas(context, 7).get(0);
        assertEquals("road", read.getTitle());
        assertEquals(1, read.getIsTop());
        assertEquals("pic.jpg", read.getAttachments().get(0).getUrl());
        // An article saved without attachments reads back with an empty list rather than null,
        // since size is called on it.
        assertEquals(0, logic.findArticleLocalDatas(context, 8).get(0).getAttachments().size());

        // Clearing type 7 removes only its rows, and type 8 keeps its one article.
        assertTrue(logic.clearArticleType(context, 7));
        assertEquals(0, logic.findArticleLocalDatas(context, 7).size());
        assertEquals(1, logic.findArticleLocalDatas(context, 8).size());
    }

    @Test
    public void carRegistrationsAreFoundByProvinceAndPrefixAndCounted() {
        CarOrgLogic logic = CarOrgLogic.getInstance();
        // The table is emptied first, so findCount must report false before any save.
        logic.clearTable(context);
        assertFalse(logic.findCount(context));
        TrafficQueryInfo beijing = new TrafficQueryInfo();
        beijing.setProvince("Beijing");
        beijing.setLsprefix("B");
        beijing.setEngineno("6");
        TrafficQueryInfo noProvince = new TrafficQueryInfo();
        noProvince.setLsprefix("C");
        assertTrue(logic.saveTrafficQueryInfo(beijing, context));
        assertTrue(logic.saveTrafficQueryInfo(noProvince, context));

        assertEquals(2, logic.findTrafficQueryInfoAll(context).size());
        // Only the row that has a province is returned by the province finder, so the count is 1
        // of 2.
        assertEquals(1, logic.findTrafficQueryInfoByPROVINCE(context).size());
        // The prefix finder returns full rows, with the province and engine number intact.
        List<TrafficQueryInfo> byPrefix = logic.findTrafficQueryInfoByLSPREFIX(context, "B");
        assertEquals("Beijing", byPrefix.get(0).getProvince());
        assertEquals("6", byPrefix.get(0).getEngineno());
        assertTrue(logic.findCount(context));
    }

    @Test
    public void channelsAreSavedModifiedDeletedAndListed() {
        ChannelLogic logic = ChannelLogic.getInstance();
        ChannelInfo news = new ChannelInfo();
        news.setChannelId(5);
        news.setTitle("news");
        ChannelInfo roads = new ChannelInfo();
        roads.setChannelId(6);
        roads.setTitle("roads");
        logic.saveChannel(Arrays.asList(news, roads), context);
        // the id is the key: saving it again replaces the row
        news.setSubtitle("daily");
        assertTrue(logic.saveChannel(news, context));
        assertEquals(2, logic.findAllChannel(context).size());

        ContentValues values = new ContentValues();
        values.put(ChannelLogic.TITLE, "traffic");
        // modifyChannel takes a channel id and values keyed by the logic's column constants;
        // deleteChannel takes the id alone.
        assertTrue(logic.modifyChannel(6, values, context));
        assertTrue(logic.deleteChannel(5, context));

        List<ChannelInfo> channels = logic.findAllChannel(context);
        assertEquals(1, channels.size());
        assertEquals("traffic", channels.get(0).getTitle());
    }

    @Test
    public void nullArgumentsAreRefusedWithoutTouchingTheDatabase() {
        // Each call gets a null model, a null context, a zero id or null values, and must return
        // false or null instead of throwing.
        assertFalse(AdvertisementLogic.getInstance().saveAdvertisement((Advertisement) null, context));
        assertNull(AdvertisementLogic.getInstance().findAll(null));
        assertFalse(ArticleClicksLogic.getInstance().saveArticleClicks(new ArticleClicks(), null));
        assertNull(ArticleLocalDataLogic.getInstance().findArticleLocalDatas(null, 1));
        assertNull(CarOrgLogic.getInstance().findTrafficQueryInfoByLSPREFIX(null, "B"));
        assertFalse(ChannelLogic.getInstance().deleteChannel(0, context));
        assertFalse(ChannelLogic.getInstance().modifyChannel(1, null, context));
    }
}
