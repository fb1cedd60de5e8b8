package com.belrato.dangduttopreggaeskaoffline;

import android.os.AsyncTask;

/** A background track-info lookup; the screens keep the running one to cancel it. */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
