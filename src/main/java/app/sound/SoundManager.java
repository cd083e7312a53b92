/*
 * Keeps up to three realized MIDI players in static slots, keyed by sound id, so that a replay
 * reuses a loaded player. loadSound fills the first free slot; when all slots are full, it closes
 * the player in slot 0, shifts the rest down and uses the last slot. playSound stops every player,
 * loads the key if it is absent, sets the loop count and starts the player, and it records a
 * looping sound as the current music. clips and clipIds stay index-aligned, and a slot gets its id
 * only after its player is realized.
 */
package app.sound;

import app.engine.core.platform.Platform;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
     
     /**
      * Level applied through VolumeControl when it is not 100.
      */
     private static int volume = 50;
     private static int nextSlot = 0;
     /**
      * Size of both slot arrays, which are created from it once.
      */
     private static int maxPlayers = 3;
     private static Player[] clips = new Player[maxPlayers];
     private static String[] clipIds = new String[maxPlayers];
     /**
      * Id of the last looping sound started; a loaded clip with this id resumes instead of
      * rewinding.
      */
     private static String lastMusicId = "";
     
     public static void loadSound(String key)
     {
          int slot = -1;
          try
          {
               
               // A key with no mapped path returns before any slot is touched.
               String path = Platform.getSoundPath(key);
               if (path == null)
                    return;
               for (int i = 0; i < clips.length; ++i)
                    if (clips[i] == null)
                    {
                         slot = i;
                         break;
                    }
               // No free slot: drop the oldest player and shift the rest down
               if (slot == -1)
               {
                    System.out.println("POP SOUND");
                    if (clips[0] != null)
                    {
                         try
                         {
                              // Each release step has its own catch, so a failing stop or
                              // deallocate still lets close run.
                              clips[0].stop();
                         }
                         catch (Exception e)
                         {
                         }
                         try
                         {
                              clips[0].deallocate();
                         }
                         catch (Exception e)
                         {
                         }
                         try
                         {
                              clips[0].close();
                         }
                         catch (Exception e)
                         {
                         }
                         for (int i = 1; i < clips.length; ++i)
                         {
                              clips[i - 1] = clips[i];
                              clipIds[i - 1] = clipIds[i];
                         }
                         clips[clips.length - 1] = null;
                         clipIds[clips.length - 1] = null;
                    }
                    // After the shift, the last slot is free for the new player.
                    slot = clips.length - 1;
               }
               System.out.println("LOADING SOUND: " + slot);
               // A failure from here on lands in the outer catch, which closes and clears the slot
               // so no half-built player stays keyed or held.
               clips[slot] = Manager.createPlayer(Platform.instance.getClass().getResourceAsStream(path), "audio/midi");
               clips[slot].realize();
               if (volume != 100)
               {
                    VolumeControl vc = (VolumeControl)clips[slot].getControl("VolumeControl");
                    if (vc != null)
                         vc.setLevel(volume);
               }
               try
               {
                    // A failed prefetch is ignored, and the realized player is kept.
                    clips[slot].prefetch();
               }
               catch (Exception e)
               {
               }
               // Recording the id last means indexOfSound finds only players that were created and
               // realized.
               clipIds[slot] = key;
          }
          catch (Exception e)
          {
               if (clips[slot] != null)
                    clips[slot].close();
               clips[slot] = null;
               clipIds[slot] = null;
          }
     }
     
     public static void stopAll()
     {
          if (clips == null)
               return;
          for (int i = 0; i < clips.length; ++i)
               if (clips[i] != null)
                    try
                    {
                         clips[i].stop();
                    }
                    catch (Exception e)
                    {
                    }
     }
     
     public static void playSound(String key, boolean looping)
     {
          if (Platform.isPaused())
               return;
          if (!Platform.isSoundEnabled())
               return;
          // Only one sound plays at a time, so every player is stopped first.
          stopAll();
          String path = Platform.getSoundPath(key);
          if (path == null)
               return;
          // Rewind only an already loaded clip that is not the current music
          boolean rewind = true;
          if (indexOfSound(key) == -1)
          {
               rewind = false;
               loadSound(key);
          }
          if (rewind)
               if (key.compareTo(lastMusicId) == 0)
                    rewind = false;
          // The slot is looked up again because loadSound may have shifted slots; -1 means loading
          // failed.
          int slot = indexOfSound(key);
          if (slot > -1)
               try
               {
                    // Pause and sound settings are checked again after the load.
                    if (Platform.isPaused())
                         return;
                    if (!Platform.isSoundEnabled())
                         return;
                    System.out.println("PLAYING SOUND: " + slot);
                    if (looping)
                         clips[slot].setLoopCount(-1);
                    else
                         clips[slot].setLoopCount(1);
                    try
                    {
                         if (rewind)
                              clips[slot].setMediaTime(0L);
                    }
                    catch (Exception e)
                    {
                    }
                    clips[slot].start();
                    if (looping)
                         lastMusicId = key;
               }
               catch (Exception e)
               {
               }
     }
     
     /**
      * Linear search by id; a null or unknown key gives -1.
      */
     private static int indexOfSound(String key)
     {
          if (key == null)
               return -1;
          for (int i = 0; i < clipIds.length; ++i)
               if (clipIds[i] != null)
                    if (clipIds[i].compareTo(key) == 0)
                         return i;
          return -1;
     }
     
}
