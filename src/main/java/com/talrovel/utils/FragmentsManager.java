/*
 * Keeps a navigation history for fragments shown one at a time in a single container of a
 * FragmentActivity, using the support FragmentManager. nextFragment adds a new fragment. The
 * current one is either detached and pushed onto mBackStack or removed. onBackPressed first asks a
 * current BkFragment, then pops the top of the stack and attaches it again. The host must call
 * onCreate before anything else and should forward onSaveInstanceState, onActivityResult and
 * onResumeFragments. Saved state is three parallel arrays that onCreate replays through
 * nextFragment, and a listener is told of each change of current fragment.
 */
package com.talrovel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashSet;
import java.util.Stack;

public class FragmentsManager
{
	private static final String	LOG					= "FragmentsManager";
	
	/**
	 * Every fragment this class adds gets this tag, which is how onCreate finds the copies the
	 * system restored so it can drop them.
	 */
	private static final String	FRAGMENT_TAG		= "it_s_just_a_fragment_tag";
	
	/**
	 * Keys of three parallel arrays: index i holds the class name, arguments and saved state of
	 * one fragment, with the back stack bottom first and the current fragment last.
	 */
	private static final String	STATE_ARRAY			= "backstack_array";
	private static final String	STATE_ARGS_ARRAY	= "args_array";
	private static final String STATE_SAVED_ARRAY = "saved_array";
	
	/**
	 * Goes in the flags set of nextFragment; HashSet.contains compares by equals, so any Integer
	 * of value 2 matches.
	 */
	public static Integer		FLAG_BACKSTACK_CLEAR_TOP	= 2;
	
	/**
	 * Fragments detached but still held by the FragmentManager, oldest at the bottom; the fragment
	 * being shown is not on it. Null until onCreate runs.
	 */
	private Stack<Fragment>				mBackStack;
	private Fragment					mCurrentFragment;
	/**
	 * Holds a result from onActivityResult until onResumeFragments delivers it; only the latest
	 * one is kept.
	 */
	private ActivityResult				activityResult;
	private boolean						mAnimationsEnabled	= true;
	private int							animationEnter		= android.R.anim.fade_in;
	private int							animationExit		= android.R.anim.fade_out;
	private int							animationPopEnter	= android.R.anim.fade_in;
	private int							animationPopExit	= android.R.anim.fade_out;
	private FragmentChangedListener		mFragmentChangedListener;
	
	private int							fragmentFrameId;
	private FragmentActivity			activity;
	
	private static class ActivityResult
	{
		int		requestCode;
		int		resultCode;
		Intent	data;
	}
	
	private void fragmentChanged(Fragment old, Fragment newF)
	{
		if (mFragmentChangedListener != null)
		{
			mFragmentChangedListener.onFragmentChanged(old, newF);
		}
	}
	
	/**
	 * Undoes a push: the shown fragment is removed outright, not stacked, and frag, which was
	 * detached when it was pushed, is attached again. Uses the pop animations.
	 */
	private void showFragmentFromBackStack(Fragment frag)
	{
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		if (mAnimationsEnabled)
		{
			transaction.setCustomAnimations(animationPopEnter, animationPopExit);
		}
		if (mCurrentFragment != null)
		{
			transaction.remove(mCurrentFragment);
		}
		transaction.attach(frag);
		transaction.commitAllowingStateLoss();
		Fragment old = mCurrentFragment;
		mCurrentFragment = frag;
		fragmentChanged(old, mCurrentFragment);
	}
	
	/**
	 * Removes every stacked fragment from the FragmentManager in one transaction, then empties the
	 * stack; the current fragment stays. Does nothing before onCreate.
	 */
	public void clearBackStack()
	{
		if (mBackStack == null)
		{
			return;
		}
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : mBackStack)
		{
			transaction.remove(fragment);
		}
		transaction.commitAllowingStateLoss();
		mBackStack.clear();
	}
	
	public Fragment getCurrentFragment()
	{
		return mCurrentFragment;
	}
	
	/**
	 * Matches the exact runtime class only, so an instance of a subclass of cls gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Fragment> T getCurrentFragment(Class<? extends T> cls)
	{
		if (mCurrentFragment == null)
		{
			return null;
		}
		if (mCurrentFragment.getClass().equals(cls))
		{
			return (T) mCurrentFragment;
		}
		return null;
	}
	
	/**
	 * Order is enter, exit, popEnter, popExit, the same order the array overload of
	 * setCustomAnimationsForFragments reads.
	 */
	public int[] getCustomAnimationsForFragments()
	{
		return new int[]
		{
			animationEnter, animationExit, animationPopEnter, animationPopExit
		};
	}
	
	/**
	 * The fragment a back press would show next, left on the stack.
	 */
	public Fragment getLastFragment()
	{
		if((mBackStack == null) || (mBackStack.size() == 0))
		{
			return null;
		}
		return mBackStack.peek();
	}
	
	public boolean hasAnyHistory()
	{
		return (mBackStack != null) && (mBackStack.size() != 0);
	}
	
	public void nextFragment(Class<? extends Fragment> cls)
	{
		nextFragment(cls.getName());
	}
	
	public void nextFragment(Class<? extends Fragment> cls, Bundle bundle, boolean addCurrentToStack)
	{
		nextFragment(cls, bundle, addCurrentToStack, null);
	}
	
	public void nextFragment(Class<? extends Fragment> cls, Bundle bundle, boolean addCurrentToStack, HashSet<Integer> flags)
	{
		nextFragment(cls.getName(), bundle, addCurrentToStack, flags);
	}
	
	public void nextFragment(String className)
	{
		nextFragment(className, null, false, null);
	}
	
	public void nextFragment(Fragment fragment)
	{
		nextFragment(fragment, null, false, null);
	}
	
	/**
	 * Uses the given instance as it is; its class name is still recorded so that clear-top
	 * matching and saving work by class.
	 */
	public void nextFragment(Fragment fragment, Bundle arg, boolean addCurrentToStack, HashSet<Integer> flags)
	{
		NextFragmentParams params = new NextFragmentParams();
		params.addCurrentToStack = addCurrentToStack;
		params.className = fragment.getClass().getName();
		params.fragment = fragment;
		params.args = arg;
		nextFragment(params, flags);
	}
	
	public void nextFragment(String className, Bundle arg, boolean addCurrentToStack, HashSet<Integer> flags)
	{
		NextFragmentParams params = new NextFragmentParams();
		params.addCurrentToStack = addCurrentToStack;
		params.className = className;
		params.fragment = null;
		params.args = arg;
		nextFragment(params, flags);
	}
	
	/**
	 * Shared path for all overloads. Clear-top example: with stack [A, B, C] and a request for B,
	 * the scan finds B and the loop pops C, then B, leaving [A]; a new B is then added. Without
	 * the flag, or with no stacked fragment of that class, the stack is untouched.
	 */
	private void nextFragment(NextFragmentParams p, HashSet<Integer> flags)
	{
		if (flags == null)
		{
			flags = new HashSet<Integer>();
		}
		boolean clear = false;
		if (flags.contains(FLAG_BACKSTACK_CLEAR_TOP))
		{
			for (Fragment f : mBackStack)
			{
				if (f.getClass().getName().equals(p.className))
				{
					clear = true;
					break;
				}
			}
		}
		if (clear)
		{
			// Pop the back stack down to and including the fragment of the requested class
			while (!mBackStack.pop().getClass().getName().equals(p.className))
			{
				
			}
		}
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// The first fragment appears without animation, as nothing is shown to leave.
		if (mAnimationsEnabled && (mCurrentFragment != null))
		{
			transaction.setCustomAnimations(animationEnter, animationExit);
		}
		if (mCurrentFragment != null)
		{
			// Detach keeps the fragment and its state in the FragmentManager so it can be attached
			// again on back; remove discards it.
			if (p.addCurrentToStack)
			{
				mBackStack.add(mCurrentFragment);
				transaction.detach(mCurrentFragment);
			}
			else
			{
				transaction.remove(mCurrentFragment);
			}
		}
		Fragment old = mCurrentFragment;
		// Given only a class name, the fragment is built by reflection with args as its arguments.
		if (p.fragment == null)
		{
			mCurrentFragment = Fragment.instantiate(activity, p.className, p.args);
		}
		else
		{
			mCurrentFragment = p.fragment;
		}
		// Null in normal navigation; during restore it carries the state saved for this fragment.
		mCurrentFragment.setInitialSavedState(p.savedState);
		transaction.add(fragmentFrameId, mCurrentFragment, FRAGMENT_TAG);
		transaction.commitAllowingStateLoss();
		fragmentChanged(old, mCurrentFragment);
	}
	
	private static class NextFragmentParams
	{
		Fragment fragment;
		String className;
		boolean addCurrentToStack;
		Bundle args;
		Fragment.SavedState savedState;
	}
	
	/**
	 * Returns true when the press was handled here. A BkFragment may handle it first; otherwise
	 * the stack top replaces the current fragment. False means no history is left, so the activity
	 * should handle the press.
	 */
	public boolean onBackPressed()
	{
		if ((mCurrentFragment != null) && (mCurrentFragment instanceof BkFragment))
		{
			BkFragment f = (BkFragment) mCurrentFragment;
			if (f.onBackPressed())
			{
				return true;
			}
		}
		if (mBackStack.empty())
		{
			return false;
		}
		showFragmentFromBackStack(mBackStack.pop());
		return true;
	}
	
	/**
	 * Sets up the stack and, on recreation, replays the saved entries. Example: saved [A, B, C]
	 * gives current A with an empty stack, then stack [A] with B, then stack [A, B] with C, the
	 * same layout that was saved.
	 */
	public void onCreate(FragmentActivity activity, Bundle savedInstanceState, int fragmentFrameId)
	{
		this.fragmentFrameId = fragmentFrameId;
		mBackStack = new Stack<Fragment>();
		this.activity = activity;
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ARRAY))
		{
			String array[] = savedInstanceState.getStringArray(STATE_ARRAY);
			Parcelable argsArray[] = savedInstanceState.getParcelableArray(STATE_ARGS_ARRAY);
			Parcelable savedArray[] = savedInstanceState.getParcelableArray(STATE_SAVED_ARRAY);
			// The fragments the system restored are dropped, because the replay below adds fresh
			// copies of them. They go at once, before they build views or send requests.
			FragmentTransaction cleanup = activity.getSupportFragmentManager().beginTransaction();
			for (Fragment restored : activity.getSupportFragmentManager().getFragments())
			{
				if (FRAGMENT_TAG.equals(restored.getTag()))
				{
					cleanup.remove(restored);
				}
			}
			// commitNow runs the removals at once, so they are done before the replay queues its
			// own transactions.
			cleanup.commitNowAllowingStateLoss();
			// Off during the replay so restored fragments appear without transitions; switched
			// back on afterwards.
			mAnimationsEnabled = false;
			for (int i = 0; i < array.length; i++)
			{
				NextFragmentParams params = new NextFragmentParams();
				params.addCurrentToStack = true;
				params.className = array[i];
				params.args = (Bundle) argsArray[i];
				params.savedState = (Fragment.SavedState) savedArray[i];
				nextFragment(params, null);
			}
			mAnimationsEnabled = true;
		}
	}
	
	/**
	 * Passes the intent through onActivityResult with request and result codes both 0, which is
	 * how the fragment can tell this case apart.
	 */
	public void onNewIntentFragments(Intent intent)
	{
		if (mCurrentFragment == null)
		{
			return;
		}
		mCurrentFragment.onActivityResult(0, 0, intent);
	}
	
	/**
	 * Only stores the result; the fragment gets it in onResumeFragments. A second call before then
	 * replaces the first.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ActivityResult result = new ActivityResult();
		activityResult = result;
		result.requestCode = requestCode;
		result.resultCode = resultCode;
		result.data = data;
	}
	
	public void onResumeFragments()
	{
		if ((mCurrentFragment != null) && (activityResult != null))
		{
			mCurrentFragment.onActivityResult(activityResult.requestCode, activityResult.resultCode, activityResult.data);
			activityResult = null;
		}
	}
	
	/**
	 * Writes nothing when no fragment is shown, so onCreate then replays nothing.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		if (mCurrentFragment == null)
		{
			return;
		}
		String[] array;
		Bundle[] args;
		Fragment.SavedState[] saved;
		
		if (mBackStack == null)
		{
			array = new String[1];
			args = new Bundle[1];
			saved = new Fragment.SavedState[1];
		}
		else
		{
			array = new String[mBackStack.size() + 1];
			args = new Bundle[mBackStack.size() + 1];
			saved = new Fragment.SavedState[mBackStack.size() + 1];
			
			// Runs one step past the stack size; that last step takes the current fragment.
			for (int i = 0; i <= mBackStack.size(); i++)
			{
				Fragment f = i < mBackStack.size() ? mBackStack.get(i) : mCurrentFragment;
				array[i] = f.getClass().getName();
				args[i] = f.getArguments();
				// Captures the fragment's own state so it can be given back through
				// setInitialSavedState on replay.
				saved[i] = activity.getSupportFragmentManager().saveFragmentInstanceState(f);
			}
		}
		outState.putStringArray(STATE_ARRAY, array);
		outState.putParcelableArray(STATE_ARGS_ARRAY, args);
		outState.putParcelableArray(STATE_SAVED_ARRAY, saved);
	}
	
	/**
	 * Needs at least four entries, in the order getCustomAnimationsForFragments returns.
	 */
	public void setCustomAnimationsForFragments(int[] animationsArray)
	{
		setCustomAnimationsForFragments(animationsArray[0], animationsArray[1], animationsArray[2], animationsArray[3]);
	}
	
	public void setCustomAnimationsForFragments(int enter, int exit, int popEnter, int popExit)
	{
		animationEnter = enter;
		animationExit = exit;
		animationPopEnter = popEnter;
		animationPopExit = popExit;
	}
	
	public void setFragmentChangedListener(FragmentChangedListener fragmentChangedListener)
	{
		mFragmentChangedListener = fragmentChangedListener;
	}
	
	/**
	 * Affects later transactions; restoring in onCreate sets it back to true.
	 */
	public void showAnimations(boolean animate)
	{
		mAnimationsEnabled = animate;
	}
	
	public static interface FragmentChangedListener
	{
		void onFragmentChanged(Fragment oldFragment, Fragment newFragment);
	}
	
	/**
	 * Base fragment that records its lifecycle in the created, started and resumed flags and can
	 * take back presses before FragmentsManager.
	 */
	public static class BkFragment extends Fragment
	{
		private AppCompatActivity	activity;
		private Context			context;
		private boolean		created		= false;
		private boolean		started		= false;
		private boolean		resumed		= false;
		
		public boolean created()
		{
			return created;
		}
		
		public AppCompatActivity getAttachedActivity()
		{
			return activity;
		}
		
		/**
		 * Returns the application context taken in onAttach, not the activity; null before attach.
		 */
		@Override
		public Context getContext()
		{
			return context;
		}
		
		/**
		 * The cast requires an AppCompatActivity host; any other activity throws
		 * ClassCastException here.
		 */
		@Override
		public void onAttach(Activity a)
		{
			super.onAttach(a);
			activity = (AppCompatActivity) a;
			context = a.getApplicationContext();
		}
		
		@Override
		public void onCreate(Bundle b)
		{
			super.onCreate(b);
			created = true;
		}
		
		@Override
		public void onDestroy()
		{
			created = false;
			super.onDestroy();
		}
		
		@Override
		public void onPause()
		{
			resumed = false;
			super.onPause();
		}
		
		/**
		 * Subclasses return true to consume the press; false lets FragmentsManager pop its back
		 * stack.
		 */
		public boolean onBackPressed()
		{
			return false;
		}
		
		@Override
		public void onResume()
		{
			super.onResume();
			resumed = true;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			
		}
		
		@Override
		public void onStart()
		{
			super.onStart();
			started = true;
		}
		
		@Override
		public void onStop()
		{
			started = false;
			super.onStop();
		}
		
		public boolean resumed()
		{
			return resumed;
		}
		
		/**
		 * Starts from the host activity, so the result goes to the activity's onActivityResult
		 * with the request code unchanged, not to this fragment.
		 */
		@Override
		public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options)
		{
			activity.startActivityForResult(intent, requestCode, options);
		}
		
		public boolean started()
		{
			return started;
		}
	}
}
