/* The natives of nostalgia.framework.base.JniBridge: a small libretro frontend over the core that
 * the library is linked to. */
#include <jni.h>
#include <libretro.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_PIXELS (1024 * 1024)
#define MAX_SAMPLES 16384

static char system_dir[4096], save_dir[4096], ram_file[4096];
static int started, loaded;
static void *game_data;
static uint32_t picture[MAX_PIXELS];
static int16_t samples[MAX_SAMPLES];
static size_t num_samples;
static int keys[2];

static bool environment(unsigned cmd, void *data) {
  switch (cmd) {
  case RETRO_ENVIRONMENT_GET_SYSTEM_DIRECTORY:
    *(const char **)data = system_dir;
    return true;
  case RETRO_ENVIRONMENT_GET_SAVE_DIRECTORY:
    *(const char **)data = save_dir;
    return true;
  case RETRO_ENVIRONMENT_SET_PIXEL_FORMAT:
    return *(const enum retro_pixel_format *)data == RETRO_PIXEL_FORMAT_XRGB8888;
  }
  return false;
}

static void video(const void *data, unsigned width, unsigned height, size_t pitch) {
  if (!data || width * height > MAX_PIXELS) return;
  for (unsigned y = 0; y < height; y++) {
    const uint32_t *row = (const uint32_t *)((const char *)data + y * pitch);
    for (unsigned x = 0; x < width; x++) picture[y * width + x] = row[x] | 0xff000000u;
  }
}

static size_t audio_batch(const int16_t *data, size_t frames) {
  size_t n = frames * 2;
  if (n > MAX_SAMPLES - num_samples) n = MAX_SAMPLES - num_samples;
  memcpy(samples + num_samples, data, n * sizeof(int16_t));
  num_samples += n;
  return frames;
}

static void audio_sample(int16_t left, int16_t right) {
  int16_t frame[2] = {left, right};
  audio_batch(frame, 1);
}

static void input_poll(void) {}

static int16_t input_state(unsigned port, unsigned device, unsigned index, unsigned id) {
  return port < 2 && device == RETRO_DEVICE_JOYPAD ? (keys[port] >> id) & 1 : 0;
}

/* Copies between the core's battery RAM and ram_file; false when there is none or the file
 * can't be opened. */
static bool copy_ram(bool save) {
  void *ram = retro_get_memory_data(RETRO_MEMORY_SAVE_RAM);
  size_t size = retro_get_memory_size(RETRO_MEMORY_SAVE_RAM);
  FILE *file;
  if (!loaded || !ram || !size || !(file = fopen(ram_file, save ? "wb" : "rb"))) return false;
  size_t done = save ? fwrite(ram, 1, size, file) : fread(ram, 1, size, file);
  fclose(file);
  return !save || done == size;
}

JNIEXPORT jboolean JNICALL Java_nostalgia_framework_base_JniBridge_setBaseDir(JNIEnv *env, jobject self,
                                                                            jstring path) {
  const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
  struct stat st;
  bool ok = stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
  if (ok) {
    snprintf(system_dir, sizeof system_dir, "%s/bios", dir);
    snprintf(save_dir, sizeof save_dir, "%s/nvram", dir);
    mkdir(save_dir, 0777);
  }
  (*env)->ReleaseStringUTFChars(env, path, dir);
  return ok;
}

JNIEXPORT jboolean JNICALL Java_nostalgia_framework_base_JniBridge_start(JNIEnv *env, jobject self) {
  if (started) {
    if (loaded) retro_unload_game();
    loaded = 0;
    retro_deinit();
  }
  retro_set_environment(environment);
  retro_set_video_refresh(video);
  retro_set_audio_sample(audio_sample);
  retro_set_audio_sample_batch(audio_batch);
  retro_set_input_poll(input_poll);
  retro_set_input_state(input_state);
  retro_init();
  started = 1;
  return true;
}

JNIEXPORT jboolean JNICALL Java_nostalgia_framework_base_JniBridge_loadGame(JNIEnv *env, jobject self,
                                                                          jstring path) {
  if (loaded) retro_unload_game();
  loaded = 0;
  free(game_data);
  game_data = NULL;

  const char *name = (*env)->GetStringUTFChars(env, path, NULL);
  struct retro_game_info game = {name, NULL, 0, NULL};
  FILE *file = fopen(name, "rb");
  if (file) {
    fseek(file, 0, SEEK_END);
    game.size = ftell(file);
    rewind(file);
    game.data = game_data = malloc(game.size + 1);
    if (fread(game_data, 1, game.size, file) == game.size) loaded = retro_load_game(&game);
    fclose(file);
  }
  if (loaded) {
    /* nvram/<ROM file name without extension>.srm */
    const char *base = strrchr(name, '/') ? strrchr(name, '/') + 1 : name;
    const char *dot = strrchr(base, '.');
    int length = dot ? (int)(dot - base) : (int)strlen(base);
    snprintf(ram_file, sizeof ram_file, "%s/%.*s.srm", save_dir, length, base);
    retro_set_controller_port_device(0, RETRO_DEVICE_JOYPAD);
    retro_set_controller_port_device(1, RETRO_DEVICE_JOYPAD);
    copy_ram(false);
  }
  (*env)->ReleaseStringUTFChars(env, path, name);
  return loaded;
}

JNIEXPORT void JNICALL Java_nostalgia_framework_base_JniBridge_emulatorAVInfo(JNIEnv *env, jobject self,
                                                                            jobject info) {
  struct retro_system_av_info av;
  retro_get_system_av_info(&av);
  jclass infoClass = (*env)->GetObjectClass(env, info);
  jobject geometry = (*env)->GetObjectField(env, info,
      (*env)->GetFieldID(env, infoClass, "Geometry", "Lnostalgia/framework/base/GameGeometry;"));
  jobject timing = (*env)->GetObjectField(env, info,
      (*env)->GetFieldID(env, infoClass, "Timing", "Lnostalgia/framework/base/GameTiming;"));
  jclass g = (*env)->GetObjectClass(env, geometry), t = (*env)->GetObjectClass(env, timing);
  (*env)->SetIntField(env, geometry, (*env)->GetFieldID(env, g, "BaseWidth", "I"), av.geometry.base_width);
  (*env)->SetIntField(env, geometry, (*env)->GetFieldID(env, g, "BaseHeight", "I"), av.geometry.base_height);
  (*env)->SetIntField(env, geometry, (*env)->GetFieldID(env, g, "MaxWidth", "I"), av.geometry.max_width);
  (*env)->SetIntField(env, geometry, (*env)->GetFieldID(env, g, "MaxHeight", "I"), av.geometry.max_height);
  (*env)->SetFloatField(env, geometry, (*env)->GetFieldID(env, g, "AspectRatio", "F"), av.geometry.aspect_ratio);
  (*env)->SetDoubleField(env, timing, (*env)->GetFieldID(env, t, "FPS", "D"), av.timing.fps);
  (*env)->SetDoubleField(env, timing, (*env)->GetFieldID(env, t, "SampleRate", "D"), av.timing.sample_rate);
}

JNIEXPORT void JNICALL Java_nostalgia_framework_base_JniBridge_runFrame(JNIEnv *env, jobject self, jint keys0,
                                                                      jint keys1, jintArray pixels, jobject audio) {
  keys[0] = keys0;
  keys[1] = keys1;
  num_samples = 0;
  retro_run();

  jsize length = (*env)->GetArrayLength(env, pixels);
  (*env)->SetIntArrayRegion(env, pixels, 0, length < MAX_PIXELS ? length : MAX_PIXELS, (const jint *)picture);
  jclass a = (*env)->GetObjectClass(env, audio);
  jshortArray data = (*env)->GetObjectField(env, audio, (*env)->GetFieldID(env, a, "soundData", "[S"));
  jsize n = (*env)->GetArrayLength(env, data);
  if ((size_t)n > num_samples) n = num_samples;
  (*env)->SetShortArrayRegion(env, data, 0, n, samples);
  (*env)->SetIntField(env, audio, (*env)->GetFieldID(env, a, "numSamples", "I"), n);
}

JNIEXPORT jboolean JNICALL Java_nostalgia_framework_base_JniBridge_saveRam(JNIEnv *env, jobject self) {
  return copy_ram(true);
}
