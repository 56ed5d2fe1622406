/*
 * Operations that a playback device exposes on top of DeviceIfc: loading current and next media,
 * transport commands, seeking, local and remote volume, and status strings. The position queries
 * return nothing, so results must reach callers some other way.
 */
package com.dalravel.upnpctrl;

public interface RendererIfc extends DeviceIfc {
void setDataSource(MediaObject it);
boolean setNextDataSource(MediaObject it);
void	 pauseCmd();	
void	 stopCmd();	
void	 seekTo(long pos);

void	 getCurrentPosition(boolean direct);
void	 getCurrentPosition(boolean direct, RendererIfc upnpRenderer);
void	 setPlayingFlag(boolean playing); 

boolean isPlayingFlag();
int     getVolume();
int     getRemoteVolume();
void    setRemoteVolume(int vol);
void    setVolume(int vol);
boolean isPlaying();
boolean isSeekable();

String  getRendererModelName();
String  getRendererModelURL();

String  getCyberRemoteStatus();
String  getCyberRemotePositions();
String  getCyberCurrnetData();

}
