/*
 * Serves incoming binder transactions for the measurement service by turning each transaction code
 * into a call on one of the abstract MeasurementService methods that a subclass supplies. Q reads
 * the arguments from the data parcel in a fixed order per code, calls y0_2.f on it, invokes the
 * method, then writes the no-exception marker into reply followed by any return value. Codes with
 * no case of their own fall to the default branch, which returns false without writing to reply or
 * calling any method. The class keeps no fields, so each transaction is handled on its own.
 */
package app.measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.y0_2;
import com.google.android.gms.internal.measurement.z0_2;

import java.util.List;

public abstract class MeasurementServiceStub extends z0_2 implements MeasurementService {
    public MeasurementServiceStub() {
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override // com.google.android.gms.internal.measurement.z0_2
    public final boolean Q(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1: {
                // Arguments must be read in the order the caller wrote them, event first and then
                // metadata; swapping the two reads would decode each parcelable from the wrong
                // bytes.
                EventInfo event = y0_2.a(data, EventInfo.CREATOR);
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                logEvent(event, metadata);
                reply.writeNoException();
                return true;
            }
            case 2: {
                UserAttributeParcel attribute = y0_2.a(data, UserAttributeParcel.CREATOR);
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                setUserAttribute(attribute, metadata);
                reply.writeNoException();
                return true;
            }
            // Codes 3, 8, 22 and 23 are listed only to share the default path: like any unknown
            // code they return false and leave reply empty.
            case 3:
            case 8:
            case 22:
            case 23:
            default:
                return false;
            case 4: {
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                handleAppMetadata(metadata);
                reply.writeNoException();
                return true;
            }
            case 5: {
                EventInfo event = y0_2.a(data, EventInfo.CREATOR);
                // The two strings go to logEventForPackage by position, so the order of these
                // reads decides which parameter each becomes.
                String first = data.readString();
                String second = data.readString();
                y0_2.f(data);
                logEventForPackage(event, first, second);
                reply.writeNoException();
                return true;
            }
            case 6: {
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                setMeasurementEnabled(metadata);
                reply.writeNoException();
                return true;
            }
            case 7: {
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                // The boolean arrives as an int: 0 means false and any other value, such as 1 or
                // -1, means true.
                boolean flag = data.readInt() != 0;
                y0_2.f(data);
                List attributes = getAllUserAttributes(metadata, flag);
                reply.writeNoException();
                // writeTypedList writes the list size and then each element, or -1 for a null
                // list, so a null from getAllUserAttributes is still encoded.
                reply.writeTypedList(attributes);
                return true;
            }
            case 9: {
                EventInfo event = y0_2.a(data, EventInfo.CREATOR);
                String text = data.readString();
                y0_2.f(data);
                byte[] bundled = bundleEvent(event, text);
                reply.writeNoException();
                // writeByteArray puts the length before the bytes and -1 for null, so the caller
                // can tell an empty array from a missing one.
                reply.writeByteArray(bundled);
                return true;
            }
            case 10: {
                // This code carries no parcelable: a long followed by three strings, read in that
                // order.
                long value = data.readLong();
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                y0_2.f(data);
                setCurrentScreen(value, first, second, third);
                reply.writeNoException();
                return true;
            }
            case 11: {
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                String instanceId = getAppInstanceId(metadata);
                reply.writeNoException();
                reply.writeString(instanceId);
                return true;
            }
            case 12: {
                ConditionalUserProperty property = y0_2.a(data, ConditionalUserProperty.CREATOR);
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                setConditionalUserProperty(property, metadata);
                reply.writeNoException();
                return true;
            }
            case 13: {
                ConditionalUserProperty property = y0_2.a(data, ConditionalUserProperty.CREATOR);
                y0_2.f(data);
                putConditionalUserProperty(property);
                reply.writeNoException();
                return true;
            }
            case 14: {
                String first = data.readString();
                String second = data.readString();
                // Here the boolean is read through y0_2.h, between the strings and the metadata,
                // unlike code 7, which reads a raw int after the metadata.
                boolean flag = y0_2.h(data);
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                List attributes = getUserAttributes(first, second, flag, metadata);
                reply.writeNoException();
                reply.writeTypedList(attributes);
                return true;
            }
            case 15: {
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                boolean flag = y0_2.h(data);
                y0_2.f(data);
                List attributes = getUserAttributesForPackage(first, second, third, flag);
                reply.writeNoException();
                reply.writeTypedList(attributes);
                return true;
            }
            case 16: {
                String first = data.readString();
                String second = data.readString();
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                List properties = getConditionalUserProperties(first, second, metadata);
                reply.writeNoException();
                reply.writeTypedList(properties);
                return true;
            }
            case 17: {
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                y0_2.f(data);
                List properties = getConditionalUserPropertiesForPackage(first, second, third);
                reply.writeNoException();
                reply.writeTypedList(properties);
                return true;
            }
            case 18: {
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                updateAppMetadata(metadata);
                reply.writeNoException();
                return true;
            }
            case 19: {
                Bundle bundle = y0_2.a(data, Bundle.CREATOR);
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                setDefaultEventParameters(bundle, metadata);
                reply.writeNoException();
                return true;
            }
            case 20: {
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                syncAppMetadata(metadata);
                reply.writeNoException();
                return true;
            }
            case 21: {
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                y0_2.f(data);
                ValueResult result = getValueResult(metadata);
                reply.writeNoException();
                // The single result object is written through y0_2.g rather than as a typed list,
                // after the no-exception marker.
                y0_2.g(reply, result);
                return true;
            }
            case 24: {
                AppMetadata metadata = y0_2.a(data, AppMetadata.CREATOR);
                Bundle bundle = y0_2.a(data, Bundle.CREATOR);
                y0_2.f(data);
                // Metadata is read before the bundle here, the reverse of code 19, so the two
                // cases cannot share a decoding order.
                List results = queryWithBundle(metadata, bundle);
                reply.writeNoException();
                reply.writeTypedList(results);
                return true;
            }
        }
    }
}
