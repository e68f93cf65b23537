/*
 * A ViewAnimator that inflates its own child layout into itself, can play a shake animation to
 * signal an error, and sets the label of a TextView inside that layout.
 */
package de.dalvitor.securitynews.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewAnimator;

import de.dalvitor.securitynews.R;

public class AnimatedCommitButton extends ViewAnimator {

	public AnimatedCommitButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_animated_commit_button, this, true);
	}

	public AnimatedCommitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void doErrorShake() {
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_error));
	}
	
	public void setText(String text) {
		// Depends on init having inflated the layout that holds this id, which both constructors
		// do.
		TextView t = (TextView) findViewById(R.id.tv_animated_commit_button);
		t.setText(text);
	}
}
