/*
 * Shows activation guidance for a kind of intercom key that cannot be copied, in four numbered
 * cases plus an intro. Case buttons set lastCase and the simplicity toggle sets simple; both then
 * call render, which picks one of ten fixed texts from those two fields. The toggle also changes
 * the text size, and two buttons open the same web page at different anchors in an external
 * viewer. Both fields live only in memory, so a recreated activity starts again at the intro in
 * normal wording.
 */
package ru.mf3.keycopy

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class UfanetActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener can fire; render and the toggle listener rely on
     * that, since reading these before assignment throws.
     */
    private lateinit var btnSimple: Button
    private lateinit var steps: TextView
    /**
     * False selects the c-prefixed texts at 15sp, true selects the s-prefixed plainer rewrites at
     * 19sp.
     */
    private var simple = false
    // 0 shows the intro text, 1–4 the selected case
    private var lastCase = 0
    /**
     * The c0–c4 and s0–s4 strings pair up by digit, and that digit is the lastCase value that
     * render maps to them; a new case needs both a c and an s string plus a branch in render.
     */
    private val c0="Помогаем активировать ключ Уфанет — скопировать его нельзя.\n\nНажмите кнопку с вашим случаем выше — покажу шаги."
    private val s0="Здесь поможем включить ключ Уфанет, чтобы дверь открывалась. Скопировать такой ключ нельзя — только настроить.\n\nНажмите кнопку с вашим случаем наверху — я распишу всё по шагам, спокойно и простыми словами."
    private val c1="Есть приложение «Умный дом»:\n\n1. Открыть приложение.\n2. «Доступ» → «Домофон» → «Мои домофоны» → свой адрес.\n3. «Мои ключи» → «+».\n4. Подтвердить добавление ключа.\n5. Поднести ключ к панели Secret Top.\n\nКлюч заработает через 5–30 секунд — идёт синхронизация, не проверяйте сразу.\n\nДоговор есть, а приложения нет: установить «Умный дом» и войти по номеру телефона из договора."
    private val s1="Что делаем: научим домофон узнавать новый ключ. Всё на телефоне жильца, спокойно.\n\n1. Найдите на телефоне приложение «Умный дом». Нет — установите из магазина приложений и войдите своими данными Уфанет.\n2. Внизу нажмите слово «Доступ».\n3. Выберите «Домофон», затем свой дом и квартиру.\n4. Откройте «Мои ключи» и нажмите большой плюс «+».\n5. Телефон переспросит — согласитесь, нажмите «Добавить».\n6. Теперь приложите новый ключ к панели домофона у подъезда — туда, куда обычно прикладывают.\n7. Готово.\n\nНе спешите проверять: ключ начнёт открывать не сразу, а через полминуты. Это нормально — домофон запоминает ключ.\n\nЕсли договор есть, а приложения нет — установите приложение и войдите по тому номеру телефона, что записан в договоре."
    private val c2="Нет ни приложения, ни договора — через домофонную трубку (только 9:00–23:00, если доступ раньше не получали):\n\n1. Установить «Умный дом», войти по номеру телефона.\n2. На главном экране «+» → «По звонку в домофонную трубку».\n3. Ввести адрес и квартиру → «Продолжить».\n4. Подойти к домофонной трубке в квартире.\n5. В приложении нажать «Позвонить» — трубка зазвонит.\n6. Снять трубку, робот продиктует код.\n7. Ввести код в приложении. Доступ получен.\n8. Дальше добавить ключ как в случае «Есть приложение».\n\nКлюч заработает через 5–30 секунд после активации."
    private val s2="Что делаем: получим доступ прямо через домофонную трубку в квартире. Работает днём, с 9 до 23 часов.\n\n1. Установите «Умный дом», войдите по своему номеру телефона.\n2. На главном экране нажмите плюс «+», выберите «По звонку в домофонную трубку».\n3. Впишите адрес и номер квартиры, нажмите «Продолжить».\n4. Подойдите к домофонной трубке — она висит в квартире у двери.\n5. В приложении нажмите кнопку «Позвонить». Трубка сама зазвонит.\n6. Снимите трубку — голос продиктует короткий код.\n7. Наберите этот код в приложении. Всё, доступ есть.\n8. Дальше добавьте ключ, как в первом случае.\n\nКлюч заработает через полминуты после этого — подождите, не переживайте."
    private val c3="Не выходит — звонок оператору (с телефона клиента):\n\n1. Позвонить в поддержку Уфанет 09388 (МО: *0938).\n2. Добиться живого оператора: говорить «оператор» / «соединить с оператором» не меньше 3 раз.\n3. Попросить помочь активировать ключ, назвать адрес и квартиру.\n4. Оператор проверит по номеру звонящего — потому звонок именно с телефона клиента.\n5. Если не вышло — оператор сам предложит выезд техника: нажмите кнопку «Не вышло — выезд техника»."
    private val s3="Что делаем: попросим оператора Уфанет помочь. Звоним с телефона жильца.\n\n1. Наберите 09388 (в Московской области *0938). Это бесплатно.\n2. Робот будет отвечать. Говорите слово «оператор» несколько раз, пока не соединят с живым человеком.\n3. Скажите: помогите активировать ключ. Назовите адрес и квартиру.\n4. Оператор узнаёт вас по номеру, с которого звоните, — поэтому звоним именно с телефона жильца.\n5. Если по телефону не получится — оператор сам предложит прислать мастера. Тогда нажмите кнопку «Не вышло — выезд техника» — там написано, что делать."
    private val c4="Первые три ступени не помогли — заявка с выездом техника Уфанета:\n\n1. Не класть трубку: попросить оператора оформить заявку прямо в этом звонке — он предлагает её сам.\n2. Проверить, что заявка записана на адрес и квартиру клиента, и записать её номер.\n3. Срок и стоимость выезда называет Уфанет. Мы их не знаем и за него не обещаем.\n4. Ключ остаётся у клиента: техник активирует этот же оригинал, второй покупать не нужно.\n5. Предупредить клиента, что ключ до приезда техника не работает — это не брак ключа.\n\nНаша часть на этом закончена: доставили оригинал и довели до заявки."
    private val s4="Что делаем: просим Уфанет прислать своего мастера. Так бывает, это не поломка ключа.\n\n1. Пока оператор на линии — попросите оформить заявку, чтобы приехал мастер.\n2. Продиктуйте адрес и квартиру, запишите номер заявки на бумажке.\n3. Спросите у оператора, когда приедут и сколько это стоит: это решает Уфанет, мы за них сказать не можем.\n4. Ключ оставьте себе — мастер включит именно его, покупать другой не нужно.\n5. До приезда мастера ключ дверь не откроет. Это нормально, ключ исправен.\n\nМы своё сделали: привезли настоящий ключ и довели до заявки."
    /**
     * Views must be looked up before the listeners are attached and before the final render call,
     * which shows the intro because lastCase starts at 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_ufanet)
        steps=findViewById(R.id.tvSteps); btnSimple=findViewById(R.id.btnSimple)
        // Each case button stores its number before calling render, because render reads lastCase
        // rather than taking an argument.
        findViewById<Button>(R.id.btnCase1).setOnClickListener{lastCase=1;render()}
        findViewById<Button>(R.id.btnCase2).setOnClickListener{lastCase=2;render()}
        findViewById<Button>(R.id.btnCase3).setOnClickListener{lastCase=3;render()}
        findViewById<Button>(R.id.btnCase4).setOnClickListener{lastCase=4;render()}
        // Closes this screen and returns to whatever activity started it.
        findViewById<Button>(R.id.btnBack).setOnClickListener{finish()}
        findViewById<Button>(R.id.btnUfOrig).setOnClickListener{open(URL_ORIG)}
        findViewById<Button>(R.id.btnUfSteps).setOnClickListener{open(URL_ACT)}
        // Flips the mode, relabels the button to name the other mode, resizes the steps text, then
        // re-renders without touching lastCase. For example, with case 3 shown in normal mode, one
        // tap shows s3 at 19sp and a second tap returns to c3 at 15sp.
        btnSimple.setOnClickListener{simple=!simple;btnSimple.text=if(simple)"Обычный текст" else "Объяснять проще";steps.setTextSize(TypedValue.COMPLEX_UNIT_SP,if(simple)19f else 15f);render()}
        render()}
    /**
     * Any exception from startActivity is caught, such as when no installed app handles
     * ACTION_VIEW for the link, and a long toast is shown instead of letting the activity crash.
     */
    private fun open(u:String){try{startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(u)))}catch(e:Exception){Toast.makeText(this,"Не нашлось, чем открыть страницу",Toast.LENGTH_LONG).show()}}
    /**
     * Values 1 to 4 choose that case in the current mode; every other value, including the initial
     * 0, falls through to the intro text.
     */
    private fun render(){steps.text=when(lastCase){1->if(simple)s1 else c1;2->if(simple)s2 else c2;3->if(simple)s3 else c3;4->if(simple)s4 else c4;else->if(simple)s0 else c0}}
    /**
     * Both links point to the same page and differ only in a tracking query value and the fragment
     * anchor, so each button lands on a different section of that page.
     */
    companion object{const val URL_ORIG="https://keyshop.example/ufanet-klyuch.html?utm_source=keycopy&utm_medium=app&utm_campaign=ufanet_orig#zakaz";const val URL_ACT="https://keyshop.example/ufanet-klyuch.html?utm_source=keycopy&utm_medium=app&utm_campaign=ufanet_act#aktivaciya"}}
