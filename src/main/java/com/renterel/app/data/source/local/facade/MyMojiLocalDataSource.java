/*
 * Wrapper over MyMojiDao that opens a new DAO per call, saves or loads mojis, and closes it. Its
 * synchronized methods keep calls on one instance from overlapping.
 */
package com.renterel.app.data.source.local.facade;

import android.content.Context;

import com.renterel.app.data.source.local.dao.MyMojiDao;
import com.renterel.app.data.source.local.model.MyMoji;

import java.util.List;

public class MyMojiLocalDataSource {
	private Context context;

	public MyMojiLocalDataSource(Context context) {
		this.context = context;
	}

	public synchronized void saveMoji(MyMoji moji) {
		MyMojiDao mojiDao = new MyMojiDao(context);
		mojiDao.insertMoji(moji);
		mojiDao.close();
	}

	public synchronized List<MyMoji> loadMojis() {
		MyMojiDao mojiDao = new MyMojiDao(context);
		List<MyMoji> mojis = mojiDao.queryAllMojis();
		mojiDao.close();
		return mojis;
	}
}
