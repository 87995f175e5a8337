package aidl.mobilleeapps.apps;

interface IAudioPlayerService {
}
