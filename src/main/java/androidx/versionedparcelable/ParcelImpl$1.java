package androidx.versionedparcelable;

import android.media.MediaDescription;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import androidx.media3.extractor.metadata.mp4.MotionPhotoMetadata;
import androidx.media3.extractor.metadata.mp4.SlowMotionData;
import androidx.media3.extractor.metadata.mp4.SlowMotionData$Segment;
import androidx.media3.extractor.metadata.mp4.SmtaMetadataEntry;
import androidx.media3.extractor.metadata.scte35.PrivateCommand;
import androidx.media3.extractor.metadata.scte35.SpliceInsertCommand;
import androidx.media3.extractor.metadata.scte35.SpliceNullCommand;
import androidx.media3.extractor.metadata.scte35.SpliceScheduleCommand;
import androidx.media3.extractor.metadata.scte35.TimeSignalCommand;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;
import androidx.media3.session.legacy.MediaBrowserCompat$MediaItem;
import androidx.media3.session.legacy.MediaDescriptionCompat;
import androidx.media3.session.legacy.MediaMetadataCompat;
import androidx.media3.session.legacy.MediaSessionCompat$QueueItem;
import androidx.media3.session.legacy.MediaSessionCompat$ResultReceiverWrapper;
import androidx.media3.session.legacy.MediaSessionCompat$Token;
import androidx.media3.session.legacy.ParcelableVolumeInfo;
import androidx.media3.session.legacy.PlaybackStateCompat;
import androidx.media3.session.legacy.PlaybackStateCompat$CustomAction;
import androidx.media3.session.legacy.RatingCompat;

import java.util.ArrayList;
import java.util.Objects;

/**
 * One creator serves many parcelable types. classId picks the type read in createFromParcel and
 * the array type made in newArray, so both switches must keep the same numbering.
 */
public final class ParcelImpl$1 implements Parcelable.Creator {
    public final int classId;

    public ParcelImpl$1(int classId) {
        this.classId = classId;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // Any classId outside 0 to 19 falls to the default branch and reads a RatingCompat, so an
        // unknown id never throws here.
        switch (this.classId) {
            case 0:
                return new ParcelImpl(parcel);
            case 1:
                return new MotionPhotoMetadata(parcel);
            case 2:
                ArrayList arrayList = new ArrayList();
                // Elements are read with the Segment class loader so each list entry comes back as
                // a segment.
                parcel.readList(arrayList, SlowMotionData$Segment.class.getClassLoader());
                return new SlowMotionData(arrayList);
            case 3:
                // Reads must follow the written order of two longs then an int. The int is read
                // last but passed first to the constructor.
                long firstLong = parcel.readLong();
                long secondLong = parcel.readLong();
                int segmentInt = parcel.readInt();
                return new SlowMotionData$Segment(segmentInt, firstLong, secondLong);
            case 4:
                return new SmtaMetadataEntry(parcel);
            case 5:
                return new PrivateCommand(parcel);
            case 6:
                return new SpliceInsertCommand(parcel);
            case 7:
                // No bytes are read from the parcel for this type.
                return new SpliceNullCommand();
            case 8:
                return new SpliceScheduleCommand(parcel);
            case 9:
                // Java evaluates arguments left to right, so the first long read becomes the first
                // argument.
                return new TimeSignalCommand(parcel.readLong(), parcel.readLong());
            case 10:
                return new VorbisComment(parcel);
            case 11:
                return new MediaBrowserCompat$MediaItem(parcel);
            case 12:
                // The platform MediaDescription is read first and then converted to the compat
                // type.
                MediaDescription createFromParcel = MediaDescription.CREATOR.createFromParcel(parcel);
                MediaDescriptionCompat mediaDescription = MediaDescriptionCompat.fromMediaDescription(createFromParcel);
                // Throws NullPointerException if the conversion returned null, so this branch
                // never returns null.
                mediaDescription.getClass();
                return mediaDescription;
            case 13:
                return new MediaMetadataCompat(parcel);
            case 14:
                return new MediaSessionCompat$QueueItem(parcel);
            case 15:
                MediaSessionCompat$ResultReceiverWrapper wrapper = new MediaSessionCompat$ResultReceiverWrapper();
                wrapper.mResultReceiver = ResultReceiver.CREATOR.createFromParcel(parcel);
                return wrapper;
            case 16:
                // requireNonNull makes a null token parcelable fail here instead of creating an
                // empty token.
                Parcelable tokenParcelable = parcel.readParcelable(null);
                return new MediaSessionCompat$Token(Objects.requireNonNull(tokenParcelable), null);
            case 17:
                // Five ints are read in the order volumeType, controlType, maxVolume,
                // currentVolume, audioStream, and this order must match how they were written.
                ParcelableVolumeInfo parcelableVolumeInfo = new ParcelableVolumeInfo();
                parcelableVolumeInfo.volumeType = parcel.readInt();
                parcelableVolumeInfo.controlType = parcel.readInt();
                parcelableVolumeInfo.maxVolume = parcel.readInt();
                parcelableVolumeInfo.currentVolume = parcel.readInt();
                parcelableVolumeInfo.audioStream = parcel.readInt();
                return parcelableVolumeInfo;
            case 18:
                return new PlaybackStateCompat(parcel);
            case 19:
                return new PlaybackStateCompat$CustomAction(parcel);
            default:
                // The int is read before the float but passed after it to the constructor.
                int ratingInt = parcel.readInt();
                float ratingFloat = parcel.readFloat();
                return new RatingCompat(ratingFloat, ratingInt);
        }
    }

    /**
     * For each classId, the array type must match the type createFromParcel returns.
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        switch (this.classId) {
            case 0:
                return new ParcelImpl[i];
            case 1:
                return new MotionPhotoMetadata[i];
            case 2:
                return new SlowMotionData[i];
            case 3:
                return new SlowMotionData$Segment[i];
            case 4:
                return new SmtaMetadataEntry[i];
            case 5:
                return new PrivateCommand[i];
            case 6:
                return new SpliceInsertCommand[i];
            case 7:
                return new SpliceNullCommand[i];
            case 8:
                return new SpliceScheduleCommand[i];
            case 9:
                return new TimeSignalCommand[i];
            case 10:
                return new VorbisComment[i];
            case 11:
                return new MediaBrowserCompat$MediaItem[i];
            case 12:
                return new MediaDescriptionCompat[i];
            case 13:
                return new MediaMetadataCompat[i];
            case 14:
                return new MediaSessionCompat$QueueItem[i];
            case 15:
                return new MediaSessionCompat$ResultReceiverWrapper[i];
            case 16:
                return new MediaSessionCompat$Token[i];
            case 17:
                return new ParcelableVolumeInfo[i];
            case 18:
                return new PlaybackStateCompat[i];
            case 19:
                return new PlaybackStateCompat$CustomAction[i];
            default:
                return new RatingCompat[i];
        }
    }
}
