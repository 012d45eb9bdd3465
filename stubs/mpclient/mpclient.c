/*
 * Stand-in for the vendor's camera client library (libmpclient.so) and for the cameras behind it.
 * A camera is the folder <mpclient.devices>/<ID>/ (see the README's stand-in section), where
 * mpclient.devices is a Java system property: no such folder means the camera is offline. Its files:
 * password (first line), config (one Class.field=value a line), wifi (one ssid;mac;signal;auth a
 * line), tf/YYYYMMDD/HHMMSS.zmv (memory card), live.zmv (what the lens sees, looped) and speaker.pcm
 * (talk audio received is appended).
 * A .zmv file is records one after another: int32 LE type (1 video, 2 audio), int32 LE length n, n
 * bytes. Video: int32 LE width, int32 LE height, then I420 (Y w*h, U w*h/4, V w*h/4). Audio: 8 kHz
 * 16-bit mono PCM.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <unistd.h>
#include <sys/stat.h>

#define P 1024
enum { LIVE = 1, DOWN, BACK };

typedef struct { char **s; int n; } kv;
typedef struct cam { char dir[P]; kv cfg; char last[P]; volatile int paused; struct cam *next; } cam;
typedef struct job {
	int kind; char key[P], src[P]; cam *cam; pthread_t th;
	volatile int stop, done, paused, seek;
	jobject o; jclass c; jmethodID video, audio, hist, prog;
	jobject buf[4]; jint cap[4]; void *addr[4];
	FILE *in, *out; long size;
	struct job *next;
} job;

static JavaVM *vm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static cam *cams;
static job *jobs;
static jobject reg;
static jclass sysc;
static jmethodID getprop, arr, fields, fname, ftype, cname, sname;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *r)
{
	JNIEnv *e;
	vm = v;
	(*v)->GetEnv(v, (void **)&e, JNI_VERSION_1_6);
	jclass s = (*e)->FindClass(e, "java/lang/System"), c = (*e)->FindClass(e, "java/lang/Class");
	jclass f = (*e)->FindClass(e, "java/lang/reflect/Field"), b = (*e)->FindClass(e, "java/nio/ByteBuffer");
	sysc = (*e)->NewGlobalRef(e, s);
	getprop = (*e)->GetStaticMethodID(e, s, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	arr = (*e)->GetMethodID(e, b, "array", "()[B");
	fields = (*e)->GetMethodID(e, c, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
	cname = (*e)->GetMethodID(e, c, "getName", "()Ljava/lang/String;");
	sname = (*e)->GetMethodID(e, c, "getSimpleName", "()Ljava/lang/String;");
	fname = (*e)->GetMethodID(e, f, "getName", "()Ljava/lang/String;");
	ftype = (*e)->GetMethodID(e, f, "getType", "()Ljava/lang/Class;");
	return JNI_VERSION_1_6;
}

/* o.m() for a no-argument method returning an object; NULL (exception cleared) when it throws. */
static jobject get(JNIEnv *e, jobject o, jmethodID m)
{
	jobject r = (*e)->CallObjectMethod(e, o, m);
	if ((*e)->ExceptionCheck(e)) {
		(*e)->ExceptionClear(e);
		return NULL;
	}
	return r;
}

static char *str(JNIEnv *e, jstring s, char *b)
{
	const char *u = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
	snprintf(b, P, "%s", u ? u : "");
	if (u)
		(*e)->ReleaseStringUTFChars(e, s, u);
	return b;
}

/* Lines of a text file, empty ones skipped; NULL when the file is missing. */
static char **lines(const char *path, int *n)
{
	FILE *f = fopen(path, "r");
	char b[P], **v;
	*n = 0;
	if (!f)
		return NULL;
	v = calloc(1, sizeof *v);
	while (fgets(b, sizeof b, f)) {
		b[strcspn(b, "\r\n")] = 0;
		if (!*b)
			continue;
		v = realloc(v, (*n + 1) * sizeof *v);
		v[(*n)++] = strdup(b);
	}
	fclose(f);
	return v;
}

static int pfx(const char *s, const char *pre)
{
	size_t l = strlen(pre);
	return !strncmp(s, pre, l) && s[l] == '.';
}

static const char *kv_get(kv *k, const char *key)
{
	size_t l = strlen(key);
	for (int i = 0; i < k->n; i++)
		if (!strncmp(k->s[i], key, l) && k->s[i][l] == '=')
			return k->s[i] + l + 1;
	return NULL;
}

/* Takes line "key=value", replacing the entry with the same key. */
static void kv_put(kv *k, char *line)
{
	size_t l = strcspn(line, "=") + 1;
	for (int i = 0; i < k->n; i++)
		if (!strncmp(k->s[i], line, l)) {
			free(k->s[i]);
			k->s[i] = line;
			return;
		}
	k->s = realloc(k->s, (k->n + 1) * sizeof *k->s);
	k->s[k->n++] = line;
}

static void kv_set(kv *k, const char *key, const char *val)
{
	char *s = malloc(strlen(key) + strlen(val) + 2);
	sprintf(s, "%s=%s", key, val);
	kv_put(k, s);
}

/* Drops the keys of class pre (all when NULL), then loads them again from the config file. */
static void load(cam *c, const char *pre)
{
	char path[P + 8];
	int n, i, j = 0;
	for (i = 0; i < c->cfg.n; i++)
		if (pre && !pfx(c->cfg.s[i], pre))
			c->cfg.s[j++] = c->cfg.s[i];
		else
			free(c->cfg.s[i]);
	c->cfg.n = j;
	snprintf(path, sizeof path, "%s/config", c->dir);
	char **l = lines(path, &n);
	for (i = 0; i < n; i++)
		if (strchr(l[i], '=') && (!pre || pfx(l[i], pre)))
			kv_put(&c->cfg, l[i]);
		else
			free(l[i]);
	free(l);
}

/* The camera named by id, NULL when offline. Called with mu held. */
static cam *camera(JNIEnv *e, jstring id)
{
	char r[P], i[P], d[P];
	jstring k = (*e)->NewStringUTF(e, "mpclient.devices");
	jstring v = (*e)->CallStaticObjectMethod(e, sysc, getprop, k);
	struct stat st;
	if ((*e)->ExceptionCheck(e) || !v)
		return NULL;
	if (snprintf(d, P, "%s/%s", str(e, v, r), str(e, id, i)) >= P || stat(d, &st) || !S_ISDIR(st.st_mode))
		return NULL;
	for (cam *c = cams; c; c = c->next)
		if (!strcmp(c->dir, d))
			return c;
	cam *c = calloc(1, sizeof *c);
	snprintf(c->dir, P, "%s", d);
	load(c, NULL);
	c->next = cams;
	return cams = c;
}

/* Copies the int and String fields of o by name: from k into o, or (wr) from o into k. */
static void copy(JNIEnv *e, jobject o, kv *k, const char *pre, int wr)
{
	jclass c = (*e)->GetObjectClass(e, o);
	jobjectArray fs = get(e, c, fields);
	char key[2 * P + 2], n[P], t[P], v[P];
	for (int i = 0; fs && i < (*e)->GetArrayLength(e, fs); i++) {
		(*e)->PushLocalFrame(e, 16);
		jobject f = (*e)->GetObjectArrayElement(e, fs, i), ty = get(e, f, ftype);
		str(e, get(e, f, fname), n);
		str(e, get(e, ty, cname), t);
		int isint = !strcmp(t, "int");
		jfieldID id = isint || !strcmp(t, "java.lang.String") ?
			(*e)->GetFieldID(e, c, n, isint ? "I" : "Ljava/lang/String;") : NULL;
		(*e)->ExceptionClear(e);
		snprintf(key, sizeof key, "%s.%s", pre, n);
		const char *val = kv_get(k, key);
		if (id && wr && isint) {
			snprintf(v, P, "%d", (*e)->GetIntField(e, o, id));
			kv_set(k, key, v);
		} else if (id && wr) {
			jstring s = (*e)->GetObjectField(e, o, id);
			if (s)
				kv_set(k, key, str(e, s, v));
		} else if (id && val && isint)
			(*e)->SetIntField(e, o, id, atoi(val));
		else if (id && val)
			(*e)->SetObjectField(e, o, id, (*e)->NewStringUTF(e, val));
		(*e)->PopLocalFrame(e, NULL);
	}
}

/* Config call: op 1 reads into o, 2 writes from o, 3 reloads the class's keys from config. */
static jint cfg(JNIEnv *e, jstring id, jint op, jobject o)
{
	char pre[P];
	int r = -1;
	pthread_mutex_lock(&mu);
	cam *c = camera(e, id);
	if (c && o && op >= 1 && op <= 3) {
		str(e, get(e, (*e)->GetObjectClass(e, o), sname), pre);
		if (op == 3)
			load(c, pre);
		else
			copy(e, o, &c->cfg, pre, op == 2);
		r = 0;
	}
	pthread_mutex_unlock(&mu);
	return r;
}

#define FN(cls, name) JNIEXPORT jint JNICALL Java_com_melbetec_ipcui_##cls##_##name
#define CFG(cls, name) FN(cls, name)(JNIEnv *e, jobject t, jstring id, jint op, jobject o) { return cfg(e, id, op, o); }
CFG(Alarm_1Set, psmpc_1alarm_1snap)
CFG(Alarm_1Set, psmpc_1alarm_1md_1switch)
CFG(Alarm_1Set, psmpc_1alarm_1rec)
CFG(Alarm_1Set, psmpc_1alarm_1email)
CFG(Detection, psmpc_1alarm_1md_1switch)
CFG(Network, psmpc_1net_1cfg)
CFG(Osd, psmpc_1osd_1cfg)
CFG(SetColor, psmpc_1image_1cfg)

/* Returns 0 for an online camera (and, with a folder name, its path in d), else -1. */
static int online(JNIEnv *e, jstring id, char *d)
{
	pthread_mutex_lock(&mu);
	cam *c = camera(e, id);
	if (c && d)
		strcpy(d, c->dir);
	pthread_mutex_unlock(&mu);
	return c ? 0 : -1;
}

FN(Network, psmpc_1reboot)(JNIEnv *e, jobject t, jstring id, jint opt) { return online(e, id, NULL); }

FN(SetColor, psmpc_1ircut)(JNIEnv *e, jobject t, jstring id, jint mode)
{
	return online(e, id, NULL) || mode < 0 || mode > 2 ? -1 : 0;
}

FN(Set_1Another, psmpc_1reset)(JNIEnv *e, jobject t, jstring id)
{
	pthread_mutex_lock(&mu);
	cam *c = camera(e, id);
	if (c)
		load(c, NULL);
	pthread_mutex_unlock(&mu);
	return c ? 0 : -1;
}

/* The camera's wifi file as lines "ssid;mac_addr;signal_value;auth_flag", NULL when missing. */
static char **nets(const char *dir, int *n)
{
	char path[P + 8];
	snprintf(path, sizeof path, "%s/wifi", dir);
	return lines(path, n);
}

static void freel(char **l, int n)
{
	for (int i = 0; i < n; i++)
		free(l[i]);
	free(l);
}

JNIEXPORT jobjectArray JNICALL Java_com_melbetec_ipcui_wifi_psmpc_1scan_1wifi(JNIEnv *e, jobject t, jstring id)
{
	char d[P], ssid[P], mac[P], num[16];
	int n, sig, auth;
	char **l;
	if (online(e, id, d) || !(l = nets(d, &n)))
		return NULL;
	jclass wc = (*e)->FindClass(e, "com/melbetec/ipcui/WIFI_Info");
	jmethodID init = (*e)->GetMethodID(e, wc, "<init>", "()V");
	jobjectArray a = (*e)->NewObjectArray(e, n, wc, NULL);
	for (int i = 0; i < n; i++) {
		kv k = { 0 };
		*ssid = *mac = 0;
		sig = auth = 0;
		sscanf(l[i], "%[^;];%[^;];%d;%d", ssid, mac, &sig, &auth);
		jobject o = (*e)->NewObject(e, wc, init);
		kv_set(&k, "WIFI_Info.ssid", ssid);
		kv_set(&k, "WIFI_Info.mac_addr", mac);
		snprintf(num, sizeof num, "%d", sig);
		kv_set(&k, "WIFI_Info.signal_value", num);
		snprintf(num, sizeof num, "%d", auth);
		kv_set(&k, "WIFI_Info.auth_flag", num);
		copy(e, o, &k, "WIFI_Info", 0);
		(*e)->SetObjectArrayElement(e, a, i, o);
		(*e)->DeleteLocalRef(e, o);
		freel(k.s, k.n);
	}
	freel(l, n);
	return a;
}

/* Mode 1 fills the current network; mode 2 joins info.ssid with info.password (0 joined, 1 refused). */
FN(wifi, psmpc_1wifi_1param)(JNIEnv *e, jobject t, jstring id, jint mode, jobject o)
{
	int r = -1, n = 0;
	char **l = NULL;
	pthread_mutex_lock(&mu);
	cam *c = camera(e, id);
	if (c && o && mode == 1) {
		copy(e, o, &c->cfg, "WIFI_Info", 0);
		r = 0;
	} else if (c && o && mode == 2) {
		kv k = { 0 };
		copy(e, o, &k, "WIFI_Info", 1);
		const char *s = kv_get(&k, "WIFI_Info.ssid"), *p = kv_get(&k, "WIFI_Info.password");
		l = nets(c->dir, &n);
		r = 1;
		for (int i = 0; s && p && strlen(p) >= 8 && i < n; i++)
			if (!strcmp(strtok(l[i], ";"), s)) {
				copy(e, o, &c->cfg, "WIFI_Info", 1);
				kv_set(&c->cfg, "WIFI_Info.status", "1");
				r = 0;
				break;
			}
		freel(k.s, k.n);
	}
	pthread_mutex_unlock(&mu);
	freel(l, n);
	return r;
}

static long long stamp(const char *s)
{
	long long v = 0;
	for (; *s; s++)
		if (*s >= '0' && *s <= '9')
			v = v * 10 + *s - '0';
	return v;
}

static int cmp(const void *a, const void *b) { return strcmp(*(char **)a, *(char **)b); }

static int digits(const char *s, size_t n) { return strspn(s, "0123456789") == n; }

/* The tf/ recordings "YYYYMMDD/HHMMSS.zmv" whose time lies in [st, et], sorted, joined by ';'. */
JNIEXPORT jstring JNICALL Java_com_melbetec_ipcui_filelist_psmpc_1get_1filelist(JNIEnv *e, jobject t,
	jstring id, jstring st, jstring et)
{
	char d[P + 8], b[P], path[3 * P], *r = calloc(1, 1);
	char **v = NULL;
	int n = 0;
	DIR *top, *sub;
	struct dirent *x, *y;
	long long lo = stamp(str(e, st, b)), hi = stamp(str(e, et, b));
	if (!online(e, id, d) && (top = opendir(strcat(d, "/tf")))) {
		while ((x = readdir(top)))
			if (strlen(x->d_name) == 8 && digits(x->d_name, 8)) {
				snprintf(path, sizeof path, "%s/%s", d, x->d_name);
				if (!(sub = opendir(path)))
					continue;
				while ((y = readdir(sub))) {
					snprintf(b, P, "%s/%s", x->d_name, y->d_name);
					if (strlen(y->d_name) == 10 && digits(y->d_name, 6) && !strcmp(y->d_name + 6, ".zmv")
						&& stamp(b) >= lo && stamp(b) <= hi) {
						v = realloc(v, (n + 1) * sizeof *v);
						v[n++] = strdup(b);
					}
				}
				closedir(sub);
			}
		closedir(top);
	}
	qsort(v, n, sizeof *v, cmp);
	for (int i = 0; i < n; i++) {
		r = realloc(r, strlen(r) + strlen(v[i]) + 2);
		strcat(strcat(r, i ? ";" : ""), v[i]);
	}
	jstring s = (*e)->NewStringUTF(e, r);
	free(r);
	freel(v, n);
	return s;
}

/* Calls m on the job's target (an object, or the static methods of play) with ints. */
static void call(JNIEnv *e, job *j, jmethodID m, int n, const int *a)
{
	jvalue v[7];
	for (int i = 0; i < n; i++)
		v[i].i = a[i];
	if (!m)
		return;
	if (j->o)
		(*e)->CallVoidMethodA(e, j->o, m, v);
	else
		(*e)->CallStaticVoidMethodA(e, j->c, m, v);
	if ((*e)->ExceptionCheck(e))
		(*e)->ExceptionDescribe(e);
}

static jmethodID method(JNIEnv *e, job *j, const char *name, const char *sig)
{
	jmethodID m = !j->c ? NULL : j->o ? (*e)->GetMethodID(e, j->c, name, sig)
		: (*e)->GetStaticMethodID(e, j->c, name, sig);
	(*e)->ExceptionClear(e);
	return m;
}

/* A job whose callbacks go to o, or to play's static methods when o is NULL. */
static job *newjob(JNIEnv *e, int kind, const char *key, jobject o)
{
	job *j = calloc(1, sizeof *j);
	jclass c = o ? (*e)->GetObjectClass(e, o) : (*e)->FindClass(e, "com/melbetec/ipcui/play");
	(*e)->ExceptionClear(e);
	j->kind = kind;
	j->seek = -1;
	snprintf(j->key, P, "%s", key);
	j->o = o ? (*e)->NewGlobalRef(e, o) : NULL;
	j->c = c ? (*e)->NewGlobalRef(e, c) : NULL;
	j->video = method(e, j, "video_comming", "(IIIIIII)V");
	j->audio = method(e, j, "audio_comming", "(I)V");
	j->hist = method(e, j, "history_comming", "(IIIIIII)V");
	j->prog = method(e, j, "progress", "(II)V");
	return j;
}

static void bufs(JNIEnv *e, job *j, jobject y, jint yl, jobject u, jint ul, jobject v, jint vl, jobject a, jint al)
{
	jobject b[4] = { y, u, v, a };
	jint l[4] = { yl, ul, vl, al };
	for (int i = 0; i < 4; i++) {
		j->buf[i] = b[i] ? (*e)->NewGlobalRef(e, b[i]) : NULL;
		j->addr[i] = b[i] ? (*e)->GetDirectBufferAddress(e, b[i]) : NULL;
		j->cap[i] = l[i];
	}
}

/* Copies n bytes into buffer i: by address when direct, else through array(). */
static void put(JNIEnv *e, job *j, int i, const unsigned char *p, int n)
{
	if (n > j->cap[i])
		n = j->cap[i];
	if (j->addr[i])
		memcpy(j->addr[i], p, n);
	else if (j->buf[i]) {
		jbyteArray a = get(e, j->buf[i], arr);
		if (a && n <= (*e)->GetArrayLength(e, a))
			(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)p);
		(*e)->DeleteLocalRef(e, a);
	}
}

static int le(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }

static unsigned char *slurp(const char *path, long *n)
{
	FILE *f = fopen(path, "rb");
	unsigned char *d;
	*n = 0;
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	*n = ftell(f);
	rewind(f);
	d = malloc(*n + 1);
	*n = fread(d, 1, *n, f);
	fclose(f);
	return d;
}

/* Length of the record at off, -1 when none fits. */
static int rec(const unsigned char *d, long n, long off)
{
	return off + 8 <= n && le(d + off + 4) >= 0 && off + 8 + le(d + off + 4) <= n ? le(d + off + 4) : -1;
}

/* Shows a video record through m (video_comming or history_comming). */
static void frame(JNIEnv *e, job *j, const unsigned char *r, int len, jmethodID m)
{
	int w = le(r), h = le(r + 4), ys = w * h, cs = ys / 4;
	if (len < 8 || w <= 0 || h <= 0 || 8 + ys + 2 * cs > len)
		return;
	put(e, j, 0, r + 8, ys);
	put(e, j, 1, r + 8 + ys, cs);
	put(e, j, 2, r + 8 + ys + cs, cs);
	call(e, j, m, 7, (int[]){ 1, 1, ys, cs, cs, w, h });
}

/* Live: loops the camera's live.zmv, 25 frames a second, audio too; idles while paused. */
static void live(JNIEnv *e, job *j)
{
	long n, off = 0;
	unsigned char *d = slurp(j->src, &n);
	while (!j->stop) {
		int len = d ? rec(d, n, off) : -1;
		if (len < 0 || j->cam->paused) {
			off = len < 0 ? 0 : off;
			usleep(40000);
			continue;
		}
		const unsigned char *r = d + off + 8;
		off += 8 + len;
		if (le(r - 8) == 1) {
			frame(e, j, r, len, j->video);
			usleep(40000);
		} else if (le(r - 8) == 2) {
			put(e, j, 3, r, len);
			call(e, j, j->audio, 1, &len);
		}
	}
	free(d);
}

/* Playback: the video records of src, 25 a second, with pause, seek and position; idles at the end. */
static void playback(JNIEnv *e, job *j)
{
	long n, off = 0, *ix = NULL;
	int nf = 0, i = 0, len;
	unsigned char *d = slurp(j->src, &n);
	for (; d && (len = rec(d, n, off)) >= 0; off += 8 + len)
		if (le(d + off) == 1) {
			ix = realloc(ix, (nf + 1) * sizeof *ix);
			ix[nf++] = off;
		}
	while (!j->stop) {
		if (j->seek >= 0) {
			i = j->seek * nf / 100;
			j->seek = -1;
		}
		if (j->paused || i >= nf) {
			usleep(40000);
			continue;
		}
		frame(e, j, d + ix[i] + 8, le(d + ix[i] + 4), j->hist);
		call(e, j, j->prog, 2, (int[]){ 4, nf > 1 ? i * 100 / (nf - 1) : 100 });
		i++;
		usleep(40000);
	}
	free(ix);
	free(d);
}

/* Download: copies in to out in 20 steps, reporting progress(3, percent), 100 once closed. */
static void download(JNIEnv *e, job *j)
{
	long step = j->size / 20 + 1, done = 0;
	size_t k;
	char *b = malloc(step);
	while (!j->stop && (k = fread(b, 1, step, j->in)) > 0) {
		fwrite(b, 1, k, j->out);
		done += k;
		if (done < j->size) {
			call(e, j, j->prog, 2, (int[]){ 3, (int)(done * 100 / j->size) });
			usleep(100000);
		}
	}
	free(b);
	fclose(j->in);
	fclose(j->out);
	if (!j->stop)
		call(e, j, j->prog, 2, (int[]){ 3, 100 });
}

static void *run(void *p)
{
	job *j = p;
	JNIEnv *e;
	(*vm)->AttachCurrentThread(vm, (void **)&e, NULL);
	(j->kind == LIVE ? live : j->kind == BACK ? playback : download)(e, j);
	j->done = 1;
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void go(job *j)
{
	pthread_mutex_lock(&mu);
	j->next = jobs;
	jobs = j;
	pthread_create(&j->th, NULL, run, j);
	pthread_mutex_unlock(&mu);
}

static job *find(int kind, const char *key)
{
	job *j = jobs;
	while (j && (j->kind != kind || strcmp(j->key, key)))
		j = j->next;
	return j;
}

/* Stops and forgets the job; once this returns it makes no more callbacks. 0 if it was running. */
static int stop(JNIEnv *e, int kind, const char *key, int report)
{
	pthread_mutex_lock(&mu);
	job **pp = &jobs, *j;
	while (*pp && ((*pp)->kind != kind || strcmp((*pp)->key, key)))
		pp = &(*pp)->next;
	if ((j = *pp))
		*pp = j->next;
	pthread_mutex_unlock(&mu);
	if (!j)
		return -1;
	int ran = !j->done;
	j->stop = 1;
	pthread_join(j->th, NULL);
	if (ran && report)
		call(e, j, j->prog, 2, (int[]){ 5, 0 });
	for (int i = 0; i < 4; i++)
		if (j->buf[i])
			(*e)->DeleteGlobalRef(e, j->buf[i]);
	if (j->o)
		(*e)->DeleteGlobalRef(e, j->o);
	if (j->c)
		(*e)->DeleteGlobalRef(e, j->c);
	free(j);
	return ran ? 0 : -1;
}

static void mkdirs(char *path)
{
	for (char *s = strchr(path + 1, '/'); s; s = strchr(s + 1, '/')) {
		*s = 0;
		mkdir(path, 0777);
		*s = '/';
	}
}

/* Copies tf/<name> to <savedir>/<name> on its own thread; the camera remembers it as its last. */
FN(filelist, psmpc_1file_1download)(JNIEnv *e, jobject t, jstring id, jstring name, jstring dir)
{
	char d[P], nm[P], src[2 * P + 8], dst[2 * P + 2];
	FILE *in, *out;
	if (online(e, id, d))
		return -1;
	str(e, name, nm);
	snprintf(src, sizeof src, "%s/tf/%s", d, nm);
	snprintf(dst, sizeof dst, "%s/%s", str(e, dir, d), nm);
	stop(e, DOWN, str(e, id, d), 0);
	if (!(in = fopen(src, "rb")))
		return -1;
	mkdirs(dst);
	if (!(out = fopen(dst, "wb"))) {
		fclose(in);
		return -1;
	}
	job *j = newjob(e, DOWN, d, NULL);
	j->in = in;
	j->out = out;
	fseek(in, 0, SEEK_END);
	j->size = ftell(in);
	rewind(in);
	pthread_mutex_lock(&mu);
	cam *c = camera(e, id);
	if (c)
		snprintf(c->last, P, "%s", nm);
	pthread_mutex_unlock(&mu);
	go(j);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_melbetec_ipcui_filelist_psmpc_1stop_1file_1download(JNIEnv *e, jclass t, jstring id)
{
	char k[P];
	return stop(e, DOWN, str(e, id, k), 1);
}

/* Type 0 pauses the camera's live frames, type 4 resumes them. */
JNIEXPORT jint JNICALL Java_com_melbetec_ipcui_filelist_psmpc_1stream_1ctrl(JNIEnv *e, jclass t, jstring id, jint type)
{
	pthread_mutex_lock(&mu);
	cam *c = camera(e, id);
	if (c && (type == 0 || type == 4))
		c->paused = type == 0;
	pthread_mutex_unlock(&mu);
	return c && (type == 0 || type == 4) ? 0 : -1;
}

/* 2 offline, 1 wrong password, else 0 and the live thread runs. */
FN(play, psmpc_1video_1start)(JNIEnv *e, jobject t, jstring id, jstring pwd, jobject y, jint yl,
	jobject u, jint ul, jobject v, jint vl, jobject a, jint al)
{
	char d[P], path[P + 16], pw[P], k[P];
	int n;
	pthread_mutex_lock(&mu);
	cam *c = camera(e, id);
	if (c)
		strcpy(d, c->dir);
	pthread_mutex_unlock(&mu);
	if (!c)
		return 2;
	snprintf(path, sizeof path, "%s/password", d);
	char **l = lines(path, &n);
	int bad = strcmp(n ? l[0] : "", str(e, pwd, pw));
	freel(l, n);
	if (bad)
		return 1;
	stop(e, LIVE, str(e, id, k), 0);
	job *j = newjob(e, LIVE, k, NULL);
	bufs(e, j, y, yl, u, ul, v, vl, a, al);
	snprintf(j->src, P, "%s/live.zmv", d);
	j->cam = c;
	c->paused = 0;
	go(j);
	return 0;
}

FN(play, psmpc_1video_1stop)(JNIEnv *e, jobject t, jstring id)
{
	char k[P];
	return stop(e, LIVE, str(e, id, k), 0);
}

/* Appends len bytes of the talk buffer to the camera's speaker.pcm. */
FN(play, psmpc_1talk_1send)(JNIEnv *e, jobject t, jstring id, jobject talk, jint len)
{
	char d[P + 16];
	jbyteArray a = NULL;
	FILE *f;
	if (online(e, id, d) || !talk || !(f = fopen(strcat(d, "/speaker.pcm"), "ab")))
		return -1;
	jbyte *p = (*e)->GetDirectBufferAddress(e, talk);
	if (!p && (a = get(e, talk, arr))) {
		if (len > (*e)->GetArrayLength(e, a))
			len = (*e)->GetArrayLength(e, a);
		p = (*e)->GetByteArrayElements(e, a, NULL);
	}
	if (p && len > 0)
		fwrite(p, 1, len, f);
	fclose(f);
	if (a)
		(*e)->ReleaseByteArrayElements(e, a, p, JNI_ABORT);
	return p ? 0 : -1;
}

/* sn: a file to play, else a camera ID whose current or last download is played. */
static jint pb_start(JNIEnv *e, jobject t, jstring sn, jobject y, jint yl, jobject u, jint ul,
	jobject v, jint vl, jobject a, jint al)
{
	char k[P], src[P];
	struct stat st;
	str(e, sn, k);
	if (stat(k, &st) || !S_ISREG(st.st_mode)) {
		pthread_mutex_lock(&mu);
		cam *c = camera(e, sn);
		int none = !c || !*c->last || snprintf(src, P, "%s/tf/%s", c->dir, c->last) >= P;
		pthread_mutex_unlock(&mu);
		if (none)
			return -1;
	} else
		snprintf(src, sizeof src, "%s", k);
	stop(e, BACK, k, 0);
	pthread_mutex_lock(&mu);
	int mine = reg && (*e)->IsSameObject(e, t, reg);
	pthread_mutex_unlock(&mu);
	job *j = newjob(e, BACK, k, mine ? t : NULL);
	bufs(e, j, y, yl, u, ul, v, vl, a, al);
	snprintf(j->src, P, "%s", src);
	go(j);
	return 0;
}

/* Sets the pause flag, or (seek) the position in percent, of the playback of sn. */
static jint pb_set(JNIEnv *e, jstring sn, int seek, int val)
{
	char k[P];
	str(e, sn, k);
	pthread_mutex_lock(&mu);
	job *j = find(BACK, k);
	if (j && seek)
		j->seek = val < 0 ? 0 : val > 100 ? 100 : val;
	else if (j)
		j->paused = val;
	pthread_mutex_unlock(&mu);
	return j ? 0 : -1;
}

#define PLAYBACK(cls) \
FN(cls, psmpc_1playback_1start)(JNIEnv *e, jobject t, jstring sn, jobject y, jint yl, jobject u, jint ul, \
	jobject v, jint vl, jobject a, jint al) { return pb_start(e, t, sn, y, yl, u, ul, v, vl, a, al); } \
FN(cls, psmpc_1playback_1stop)(JNIEnv *e, jobject t, jstring sn) { char k[P]; return stop(e, BACK, str(e, sn, k), 0); } \
FN(cls, psmpc_1playback_1pause)(JNIEnv *e, jobject t, jstring sn) { return pb_set(e, sn, 0, 1); } \
FN(cls, psmpc_1playback_1continue)(JNIEnv *e, jobject t, jstring sn) { return pb_set(e, sn, 0, 0); } \
FN(cls, psmpc_1playback_1pos)(JNIEnv *e, jobject t, jstring sn, jint pc) { return pb_set(e, sn, 1, pc); }
PLAYBACK(historyplay)
PLAYBACK(localplay)

/* Registers this localplay: the playbacks it starts call back its own methods. */
JNIEXPORT void JNICALL Java_com_melbetec_ipcui_localplay_setJNIEnv(JNIEnv *e, jobject t)
{
	pthread_mutex_lock(&mu);
	if (reg)
		(*e)->DeleteGlobalRef(e, reg);
	reg = (*e)->NewGlobalRef(e, t);
	pthread_mutex_unlock(&mu);
}

/* Stops every thread and forgets every session. */
JNIEXPORT void JNICALL Java_com_melbetec_ipcui_MainActivity_mpclient_1exit(JNIEnv *e, jobject t)
{
	job *j;
	while ((j = jobs))
		stop(e, j->kind, j->key, 0);
	pthread_mutex_lock(&mu);
	while (cams) {
		cam *c = cams;
		cams = c->next;
		freel(c->cfg.s, c->cfg.n);
		free(c);
	}
	if (reg)
		(*e)->DeleteGlobalRef(e, reg);
	reg = NULL;
	pthread_mutex_unlock(&mu);
}
