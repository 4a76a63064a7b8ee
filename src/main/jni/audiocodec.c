/*
 * The native library "audiocodec" behind cn.Velmeria.PhonePlus.AmrCodec: one AMR-NB frame at a
 * time in the AMR file format (RFC 4867, 5.3), header byte first, coded by Debian's opencore-amrnb.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>

/* one 20 ms frame: 160 samples of 16-bit audio at 8000 Hz */
#define FRAME_SAMPLES 160
#define FRAME_BYTES 320

typedef struct {
	void *enc;
	void *dec;
	int maxAmp;
	int ms;
} Codec;

/* bytes that follow the header byte, for frame types 0..15 */
static const int frameLength[16] = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

/* frame type in bits 3..6 of the header byte */
static int frameType(int header){
	return (header >> 3) & 0x0F;
}

static jfieldID handleField(JNIEnv *env, jobject obj){
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "m_lHandle", "J");
}

static Codec *getCodec(JNIEnv *env, jobject obj){
	return (Codec *)(intptr_t)(*env)->GetLongField(env, obj, handleField(env, obj));
}

static void closeCodec(Codec *c){
	if(c->enc) Encoder_Interface_exit(c->enc);
	if(c->dec) Decoder_Interface_exit(c->dec);
	c->enc = NULL;
	c->dec = NULL;
}

/* mode 1 opens an encoder, mode 2 a decoder; the state stays after Close so that the counts can be read */
JNIEXPORT jint JNICALL Java_cn_Velmeria_PhonePlus_AmrCodec_Open(JNIEnv *env, jobject obj, jint mode, jint dtxMode){
	Codec *c = getCodec(env, obj);
	if(mode != 1 && mode != 2) return -1;
	if(!c){
		c = calloc(1, sizeof(Codec));
		if(!c) return -1;
		(*env)->SetLongField(env, obj, handleField(env, obj), (jlong)(intptr_t)c);
	}
	closeCodec(c);
	c->maxAmp = 0;
	c->ms = 0;
	if(mode == 1) c->enc = Encoder_Interface_init(dtxMode);
	else c->dec = Decoder_Interface_init();
	return (c->enc || c->dec) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_cn_Velmeria_PhonePlus_AmrCodec_GetFrameSize(JNIEnv *env, jobject obj){
	return FRAME_BYTES;
}

JNIEXPORT jint JNICALL Java_cn_Velmeria_PhonePlus_AmrCodec_Encode(JNIEnv *env, jobject obj, jbyteArray in, jint offset, jbyteArray out){
	Codec *c = getCodec(env, obj);
	unsigned char pcm[FRAME_BYTES], frame[64];
	short speech[FRAME_SAMPLES];
	int i, n, amp, maxAmp = 0;
	if(!c || !c->enc) return -1;
	(*env)->GetByteArrayRegion(env, in, offset, FRAME_BYTES, (jbyte *)pcm);
	if((*env)->ExceptionCheck(env)) return -1;
	for(i = 0; i < FRAME_SAMPLES; i++){
		speech[i] = (short)(pcm[2*i] | (pcm[2*i+1] << 8));
		amp = abs(speech[i]);
		if(amp > maxAmp) maxAmp = amp;
	}
	n = Encoder_Interface_Encode(c->enc, MR122, speech, frame, 0);
	if(n <= 0) return -1;
	(*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)frame);
	c->maxAmp = maxAmp > 32767 ? 32767 : maxAmp;
	c->ms += 20;
	return n;
}

JNIEXPORT jint JNICALL Java_cn_Velmeria_PhonePlus_AmrCodec_GetMaxAmplitude(JNIEnv *env, jobject obj){
	Codec *c = getCodec(env, obj);
	return c ? c->maxAmp : 0;
}

JNIEXPORT jint JNICALL Java_cn_Velmeria_PhonePlus_AmrCodec_GetMs(JNIEnv *env, jobject obj){
	Codec *c = getCodec(env, obj);
	return c ? c->ms : 0;
}

JNIEXPORT jint JNICALL Java_cn_Velmeria_PhonePlus_AmrCodec_Decode(JNIEnv *env, jobject obj, jbyteArray in, jint length, jbyteArray out){
	Codec *c = getCodec(env, obj);
	unsigned char frame[32], pcm[FRAME_BYTES];
	short speech[FRAME_SAMPLES];
	int i, body;
	if(!c || !c->dec || length < 1) return -1;
	(*env)->GetByteArrayRegion(env, in, 0, 1, (jbyte *)frame);
	body = frameLength[frameType(frame[0])];
	if(length < 1 + body) return -1;
	(*env)->GetByteArrayRegion(env, in, 1, body, (jbyte *)frame + 1);
	if((*env)->ExceptionCheck(env)) return -1;
	Decoder_Interface_Decode(c->dec, frame, speech, 0);
	for(i = 0; i < FRAME_SAMPLES; i++){
		pcm[2*i] = (unsigned char)(speech[i] & 0xFF);
		pcm[2*i+1] = (unsigned char)((speech[i] >> 8) & 0xFF);
	}
	(*env)->SetByteArrayRegion(env, out, 0, FRAME_BYTES, (jbyte *)pcm);
	c->ms += 20;
	return FRAME_BYTES;
}

JNIEXPORT jint JNICALL Java_cn_Velmeria_PhonePlus_AmrCodec_GetFrameType(JNIEnv *env, jobject obj, jbyte header){
	return frameType(header);
}

JNIEXPORT jint JNICALL Java_cn_Velmeria_PhonePlus_AmrCodec_GetFrameLength(JNIEnv *env, jobject obj, jbyte header){
	return frameLength[frameType(header)];
}

JNIEXPORT void JNICALL Java_cn_Velmeria_PhonePlus_AmrCodec_Close(JNIEnv *env, jobject obj){
	Codec *c = getCodec(env, obj);
	if(c) closeCodec(c);
}
