#!/system/bin/sh
# VelreRel: глубокая проверка DSP магнитолы (запускает приложение через Shizuku/root).
#   --full '<пакеты>'    собрать всё в Download/VelreRel_DSP/deep, написать сводку, .result и .done
#   --report '<пакеты>'  только сводка VelreRel_DSP_report.txt из того, что уже собрано
MODE=$1
PKGS=$2
OUT=/sdcard/Download/VelreRel_DSP
D=$OUT/deep
REP=$OUT/VelreRel_DSP_report.txt
mkdir -p $D

step() { echo "$1" > $D/.step; }

report() {
  {
    cat /data/local/tmp/cs_deep_app.txt 2>/dev/null
    echo; echo "=== Свойства звука ==="
    getprop | grep -iE 'audio|dsp|akm|sound|mcu|fyt|syu|\.tw\.'
    echo; echo "=== /proc/asound/cards ==="
    cat /proc/asound/cards
    echo; echo "=== Шина I2C ==="
    for d in /sys/bus/i2c/devices/*; do n=$(cat $d/name 2>/dev/null); [ -n "$n" ] && echo "$(basename $d)=$n"; done
    echo; echo "=== Микшер (tinymix) ==="
    tinymix 2>/dev/null | head -300
    for p in $PKGS; do
      echo; echo "=== $p ==="
      dumpsys package $p | grep -E 'versionName|versionCode|codePath|dataDir'
    done
    if [ -s $D/chips.txt ]; then echo; echo "=== Чипы в файлах прошивки ==="; cat $D/chips.txt; fi
    if [ -s $D/akm_files.txt ]; then echo; echo "=== Файлы с упоминанием AKM ==="; cat $D/akm_files.txt; fi
  } > $REP 2>&1
  chmod 666 $REP 2>/dev/null
}

if [ "$MODE" = "--report" ]; then
  report
  exit 0
fi

step "сведения о системе"
getprop > $D/getprop.txt 2>&1
cat /proc/asound/cards /proc/asound/pcm > $D/asound.txt 2>&1
dumpsys audio > $D/audio.txt 2>&1
dumpsys media.audio_flinger > $D/audio_flinger.txt 2>&1

step "DSP-приложения"
for p in $PKGS; do
  mkdir -p $D/apps/$p
  for a in $(pm path $p | sed 's/^package://'); do cp "$a" $D/apps/$p/ 2>/dev/null; done
  dumpsys package $p > $D/apps/$p/dumpsys.txt 2>&1
  # настройки DSP-приложения видны только с root
  cp -r /data/data/$p/shared_prefs $D/apps/$p/ 2>/dev/null
done

step "файлы прошивки с AKM"
grep -rlis -E 'akm|ak7604|ak7738|ak7739' /vendor/etc /system/etc /odm/etc 2>/dev/null > $D/akm_files.txt

step "модель чипа"
( cat $D/getprop.txt $D/asound.txt $D/akm_files.txt; for d in /sys/bus/i2c/devices/*; do cat $d/name; done ) 2>/dev/null |
  grep -oiE 'ak7[0-9]{3}|ak4[0-9]{3}|tda7[0-9]{3}|saf77[0-9]{2}|tef668[0-9]|adau[0-9]{4}|bd37[0-9]{3}|bd34[0-9]{3}|pt231[0-9]' |
  tr 'A-Z' 'a-z' | sort | uniq -c | sort -rn > $D/chips.txt

step "журнал"
logcat -d -v brief 2>/dev/null | tail -3000 > $D/logcat.txt

step "сводка"
report
{
  echo "SIZE $(du -sk $D | cut -f1)"
  echo "TXT $(stat -c %s $REP)"
  while read n c; do echo "CHIP $n $c"; done < $D/chips.txt
  echo "AKM_FILES $(wc -l < $D/akm_files.txt)"
} > $D/.result
chmod -R 777 $D 2>/dev/null
echo done > $D/.done
