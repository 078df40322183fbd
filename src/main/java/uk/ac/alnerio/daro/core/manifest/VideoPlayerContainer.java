/*
 * Pairs a VideoContent with a movie-control Button and listens to both, the video as group 0 and
 * the button as group 1. Video events activate, deactivate or disable the button and are
 * re-published. Button events pause or start playback. State, visibility and geometry calls are
 * forwarded to the video and the button.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerContainer extends UIElement implements UIElement.UIEventListener {
	public VideoContent vContent = null;
	private Button controls = null;
	
	public VideoPlayerContainer(UIElement parent, Resources res, VideoContent vc,  float[] geometry) {
		super(parent, geometry);
		vContent = vc;
		vContent.setParent(this);
		vContent.addUIEventListener(this, 0);
		controls = Button.createFromRes(this, res, Button.MOVIE_CONTROL, null);
		controls.geometry[0] = 0.5f;
		controls.geometry[5] = 0.5f;
		controls.geometry[10] = 1.f;
		controls.geometry[12] = 0.25f;
		controls.geometry[13] = 0.25f;
		controls.geometry[14] = 0.1f;
		controls.addUIEventListener(this, 1);
		
		// The button is disabled when the video has no type, which means it was not loaded.
		if( ! vContent.isPlayableFullscreen() ) 
			controls.disable(true);
		
		controls.setParent(this);
		vContent.setVisible(true);
		controls.setVisible(true);
		updateVisible();
	}
	
	public void play() {
		vContent.play(VideoContent.CURRENT_POSITION);
		// The button is toggled only for texture playback; fullscreen playback runs in another
		// activity.
		if( vContent.isPlayableOnTexture() )
			controls.activate(true);
	}
	
	public void pause() {
		vContent.pause();
		if( vContent.isPlayableOnTexture() )
			controls.activate(false);
	}
	
	public void stop() {
		vContent.stop();
		if( vContent.isPlayableOnTexture() )
			controls.activate(false);
	}

	@Override
	public List<Content> getContent(List<Content> contents) {
		if( contents == null )
			contents = new ArrayList<Content>();
		contents.add(vContent);
		controls.getContent(contents);
		return contents;
	}

	@Override
	public boolean onEvent(int group, String message) {
		switch( group ) {
		case 0:
			if( message.equals(VideoContent.PLAYER_ERROR) ) {
				controls.disable(true);
				publishNewEvent(message);
				return true;
			} else if( message.equals(VideoContent.PLAYER_STARTED) ) {
				controls.activate(true);
				publishNewEvent(message);
				return true;
			} else if( message.equals(VideoContent.PLAYER_STOPPED) ||
					 message.equals(VideoContent.PLAYER_PAUSED ) ||
					 message.equals(VideoContent.PLAYER_READY) ) {
				controls.activate(false);
				publishNewEvent(message);
				return true;
			}
			break;
		case 1:
			if( message.equals(Button.BUTTON_WAS_CLICKED) ) {
				pause();
				break;
			} else if (message.equals(Button.BUTTON_WAS_ACTIVATED) ) {
				if( ! vContent.play(VideoContent.CURRENT_POSITION) ) {
					controls.disable(true);
					return true;
				}
				break;
			} else if( message.equals(Content.IS_TAPPED) ) {
				return true;
			}
		default: break;
		}
		return false;
	}

	@Override
	public void setState(List<Long> newState) {
		// Read before vContent.setState, which removes this entry from the list.
		long thisNewState = newState.get(0);
		vContent.setState(newState);

		if( vContent.isPlayableFullscreen() ) 
			controls.activate(vContent.isPlaying());
		else
			controls.disable(true);
		// 0 keeps the earlier visibility; any other value sets it by sign.
		if( thisNewState == 0 ) { // use previous setting
			updateVisible();
		} else {
			setVisible(thisNewState > 0);
		}
	}

	@Override
	public List<Long> getState(List<Long> states) {
		// Only the video adds an entry; the button contributes nothing to the saved state.
		return vContent.getState(states);
	}

	
	@Override
	public void updateVisible() {
		vContent.updateVisible();
		controls.updateVisible();
	}

	@Override 
	public void updateGeometry() {
		vContent.updateGeometry();
		controls.updateGeometry();
	}
}
