/*
 * Loads the current user's buddy-score range through a ScoresController, caches the other users'
 * scores and shows them on the GearView on request. refresh shows the cache at once or marks a
 * pending show, then starts a load unless one is running. Either callback clears the running flag
 * and performs any pending show. The lock guards the flags and cache between refresh and the
 * callbacks.
 */
package com.scoreloop.games.geared;

import android.util.Log;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoresController;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

import java.util.ArrayList;
import java.util.List;

public class ScoreObserver implements RequestControllerObserver
{
    /**
     * Set from a started load until its callback; refresh calls made meanwhile start no new load.
     */
    private boolean refreshing;
    private boolean showAfterRefresh;
    private ArrayList<Score> cachedScores;
    private GearView view;
    private ScoresController scoreController;
    private final Object lock = new Object();
    
    public ScoreObserver(GearView view)
    {
        this.cachedScores = new ArrayList<Score>();
        this.view = view;

        // set up a controller that loads a range of buddy scores around the current user
        scoreController = new ScoresController(this);
        scoreController.setMode(new Integer(0));
        scoreController.setRangeLength(5);
        scoreController.setSearchList(SearchList.getBuddiesScoreSearchList());
    }
    
    
    public void refresh(boolean showAfterRefresh)
    {
    	synchronized(lock) {
    		if(showAfterRefresh) {
    			// An empty cache defers the show until the load answers, so the first request
    			// still shows scores.
    			if(!cachedScores.isEmpty()) {
    				view.showBuddyScore(cachedScores);
    				this.showAfterRefresh = false;
    			} else {
    				this.showAfterRefresh = true;
    			}
    		}
    		if(refreshing) {
    			return;
    		} 
    		refreshing = true;
    	}
        // The load starts outside the lock; the callbacks take the lock themselves.
        scoreController.loadRangeForUser(Session.getCurrentSession().getUser());
    }
    
    private void setCachedScores(List<Score> scores)
    {
        User thisUser = Session.getCurrentSession().getUser();
        cachedScores.clear();
        for (Score s : scores)
        {
            // The current user's own score is left out, so only other users reach the view.
            if (!s.getUser().equals(thisUser))
            {
                cachedScores.add(s);
            }
        }

    }
        
    //request controller
    
    @Override
    public void requestControllerDidFail(RequestController aRequestController, Exception anException)
    {
        Log.e("GEARED", "Score observer failed", anException);
        synchronized(lock) {
        	refreshing = false;
        	// On failure the previous cache, possibly empty, is shown so a pending request is
        	// still answered.
        	if(showAfterRefresh) {
        		showAfterRefresh = false;
        		view.showBuddyScore(cachedScores);
        	}
        }

    }
    
    @Override
    public void requestControllerDidReceiveResponse(RequestController aRequestController)
    {
       Log.i("GEARED", "Score observer received response");
       synchronized(lock) {
    	   setCachedScores(scoreController.getScores());
	       refreshing = false;
	       if(showAfterRefresh) {
	    	   showAfterRefresh = false;
	    	   view.showBuddyScore(cachedScores);
	       }           	   
       }

    }
        
}
